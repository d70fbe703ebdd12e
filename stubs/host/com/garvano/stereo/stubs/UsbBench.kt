/*
 * Stand-in for the USB port and the cameras plugged into it: no USB device can be had here.
 * Cameras are built as Android UsbDevices (interfaces and endpoints) and put into Robolectric's
 * UsbManager; SimulatedUsbConnection, a custom shadow of UsbDeviceConnection, routes the app's
 * transfers (raw descriptors, control transfers, both bulkTransfer forms) to the camera object.
 */
package com.garvano.stereo.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/** What a simulated camera answers on its connection. */
abstract class SimulatedCamera(val name: String, private val serial: String) {
    @Volatile var attached = false
    abstract val descriptors: ByteArray
    protected abstract val interfaces: List<UsbInterface>

    val device: UsbDevice by lazy {
        val config = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(interfaces.toTypedArray()) }
        UsbDevice.Builder(name, 0x1d6b, 0x0102, 0xEF, 2, 1, "Garvano", javaClass.simpleName, "1.00",
            arrayOf(config), serial, false, false, false, false, true)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = serial })
    }

    open fun reset() = Unit
    open fun control(requestType: Int, request: Int, value: Int, index: Int, buf: ByteArray?, len: Int): Int = -1
    open fun bulk(endpoint: Int, buf: ByteArray, offset: Int, len: Int, timeoutMs: Int): Int = -1

    protected fun iface(id: Int, cls: Int, sub: Int, vararg eps: UsbEndpoint) =
        UsbInterface(id, 0, "", cls, sub, 0).apply { setEndpoints(arrayOf(*eps)) }
}

/** Plugs cameras in and out as Android would announce them. */
object UsbBench {
    private val cameras = ConcurrentHashMap<String, SimulatedCamera>()

    fun camera(name: String): SimulatedCamera? = cameras[name]

    private val usb get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    fun plugIn(cam: SimulatedCamera, permission: Boolean = true) {
        cam.reset()
        cam.attached = true
        cameras[cam.name] = cam
        shadowOf(usb).addOrUpdateUsbDevice(cam.device, permission)
    }

    fun unplug(cam: SimulatedCamera) {
        cam.attached = false
        shadowOf(usb).removeUsbDevice(cam.device)
    }
}

/** Custom shadow of UsbDeviceConnection: each transfer goes to the camera the connection was opened on. */
@Implements(UsbDeviceConnection::class)
class SimulatedUsbConnection {
    @RealObject private lateinit var real: UsbDeviceConnection

    private val cam: SimulatedCamera?
        get() = ReflectionHelpers.getField<UsbDevice>(real, "mDevice")?.let { UsbBench.camera(it.deviceName) }
            ?.takeIf { it.attached }

    @Implementation fun getRawDescriptors(): ByteArray? = cam?.descriptors
    @Implementation fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = cam != null
    @Implementation fun releaseInterface(intf: UsbInterface): Boolean = cam != null
    @Implementation fun setInterface(intf: UsbInterface): Boolean = cam != null
    @Implementation fun close() = Unit

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        cam?.control(requestType, request, value, index, buffer, length) ?: -1

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val c = cam ?: run { Thread.sleep(20); return -1 }
        return c.bulk(endpoint.address, buffer, offset, length, timeout)
    }
}

/** A plain MJPEG UVC camera: VideoControl, and VideoStreaming on an isochronous endpoint. */
class NoriCamera(name: String = "/dev/bus/usb/001/003") : SimulatedCamera(name, "NORI0001") {
    override val interfaces = listOf(
        iface(0, 14, 1),
        iface(1, 14, 2, UsbEndpoint(0x81, 0x05, 3072, 1)),
    )
    override val descriptors: ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(9, 2, 0, 0, 2, 1, 0, 0x80.toByte(), 250.toByte()))
        write(byteArrayOf(9, 4, 0, 0, 0, 14, 1, 0, 0))
        write(byteArrayOf(9, 4, 1, 0, 1, 14, 2, 0, 0))
        write(byteArrayOf(11, 0x24, 0x06, 1, 1, 1, 0, 0, 0, 0, 0))
        write(byteArrayOf(30, 0x24, 0x07, 1, 0, 0x80.toByte(), 7, 0x38, 4) + ByteArray(21).also { it[12] = 0x15; it[13] = 0x16; it[14] = 5 })
    }.toByteArray()
}
