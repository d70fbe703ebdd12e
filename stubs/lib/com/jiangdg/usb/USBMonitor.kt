/*
 * Stand-in for the com.jiangdg UVC camera library's USBMonitor, which no registry here serves.
 * Written from NoriUvcCamera's calls only: it asks Android's UsbManager for the device and
 * answers onConnect with a control block (an open connection) or onCancel.
 */
package com.jiangdg.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat

/**
 * Relays USB attach and detach broadcasts to the listener and opens devices on request, keeping
 * each open block by device name until detach or destroy closes it.
 */
class USBMonitor(context: Context, private val listener: OnDeviceConnectListener) {
    interface OnDeviceConnectListener {
        fun onAttach(device: UsbDevice?)
        fun onConnect(device: UsbDevice?, ctrlBlock: UsbControlBlock?, createNew: Boolean)
        fun onDisconnect(device: UsbDevice?, ctrlBlock: UsbControlBlock?)
        fun onDetach(device: UsbDevice?)
        fun onCancel(device: UsbDevice?)
    }

    /** An opened device: its connection stays open until [close]. */
    class UsbControlBlock(val device: UsbDevice, val connection: UsbDeviceConnection) {
        fun close() = connection.close()
    }

    private val ctx = context.applicationContext
    private val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    private val blocks = mutableMapOf<String, UsbControlBlock>()
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val d = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> listener.onAttach(d)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    blocks.remove(d.deviceName)?.let { listener.onDisconnect(d, it); it.close() }
                    listener.onDetach(d)
                }
            }
        }
    }

    fun register() {
        if (registered) return
        registered = true
        val f = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        ContextCompat.registerReceiver(ctx, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun requestPermission(device: UsbDevice): Boolean {
        // Without permission this stub calls onCancel at once and returns true, unlike the
        // library, which requests permission through UsbManager.
        val conn = if (usb.hasPermission(device)) usb.openDevice(device) else null
        if (conn == null) { listener.onCancel(device); return true }
        val block = UsbControlBlock(device, conn)
        blocks[device.deviceName] = block
        listener.onConnect(device, block, true)
        return false
    }

    fun unregister() {
        if (!registered) return
        registered = false
        runCatching { ctx.unregisterReceiver(receiver) }
    }

    fun destroy() {
        unregister()
        blocks.values.forEach { it.close() }
        blocks.clear()
    }
}
