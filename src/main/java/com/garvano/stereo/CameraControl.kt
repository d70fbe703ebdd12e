package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.util.Log

/**
 * Camera image controls set via UVC class-specific control transfers.
 *
 * Sharpness lives on the Processing Unit (UVC_PU_SHARPNESS_CONTROL = 0x08, 16-bit LE value).
 * The PU id is parsed from the raw configuration descriptors of the connection.
 */
object CameraControl {
    private const val TAG = "CameraControl"
    private const val BM_SET = 0x21             // SET request, interface target, host->device
    private const val SET_CUR = 0x01
    private const val TIMEOUT = 500

    private const val PU_SHARPNESS = 0x08
    private const val VC_PROCESSING_UNIT = 0x05
    const val DEFAULT_SHARPNESS = 101

    // Walks the descriptor list for a CS_INTERFACE (0x24) PROCESSING_UNIT entry; -1 if none.
    private fun processingUnitId(raw: ByteArray): Int {
        var i = 0
        // The bound keeps bytes i..i+3 readable.
        while (i + 3 < raw.size) {
            // A length below 2 would not move i past the header, so the walk stops instead of
            // looping.
            val len = raw[i].toInt() and 0xFF; if (len < 2) break
            // A descriptor that runs past the buffer end ends the walk.
            if (i + len > raw.size) break
            val type = raw[i + 1].toInt() and 0xFF
            // The first Processing Unit found wins. Byte 3 is its unit id.
            if (type == 0x24 && (raw[i + 2].toInt() and 0xFF) == VC_PROCESSING_UNIT) {
                return raw[i + 3].toInt() and 0xFF
            }
            i += len
        }
        return -1
    }

    /**
     * Sets PU sharpness (clamped to 0..255). When [claimVc] is `true` the Video Control
     * interface is claimed for the transfer and released afterwards.
     */
    fun applySharpness(conn: UsbDeviceConnection, device: UsbDevice, value: Int = DEFAULT_SHARPNESS, claimVc: Boolean = true) {
        val puId = processingUnitId(conn.rawDescriptors ?: ByteArray(0))
        if (puId < 0) { Log.w(TAG, "no Processing Unit in descriptors; sharpness not set"); return }
        val vcIf = CalibrationReader.vcInterfaceNumber(device)
        val wIndex = (vcIf and 0xFF) or (puId shl 8)
        val vcInterface = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.id == vcIf }
        // When claimVc is false, nothing is claimed or released.
        val claimed = claimVc && vcInterface != null && conn.claimInterface(vcInterface, true)
        try {
            val v = value.coerceIn(0, 255)
            // After clamping, the high byte is always 0, but the control still takes two bytes.
            val buf = byteArrayOf((v and 0xFF).toByte(), ((v ushr 8) and 0xFF).toByte())
            // wValue carries the selector in its high byte (0x0800). A failing r is only logged,
            // never raised.
            val r = conn.controlTransfer(BM_SET, SET_CUR, PU_SHARPNESS shl 8, wIndex, buf, 2, TIMEOUT)
            Log.i(TAG, "set sharpness=$v (pu=$puId vc=$vcIf claimVc=$claimVc) r=$r")
        } finally {
            if (claimed && vcInterface != null) runCatching { conn.releaseInterface(vcInterface) }
        }
    }
}
