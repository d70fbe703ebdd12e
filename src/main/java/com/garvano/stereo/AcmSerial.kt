package com.garvano.stereo

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.util.Log
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Raw CDC-ACM bulk serial link to the visor IMU. Claims the CDC-DATA
 * interface (class 0x0A), sets the line coding to 921600 baud, raises
 * DTR/RTS (CDC SET_CONTROL_LINE_STATE) and reads bulk IN on a background
 * thread.
 */
class AcmSerial(
    private val conn: UsbDeviceConnection,
    private val dataIface: UsbInterface,
    private val commsIfaceId: Int,
    private val epIn: UsbEndpoint,
    private val epOut: UsbEndpoint?,
) {
    companion object {
        private const val TAG = "AcmSerial"

        fun open(conn: UsbDeviceConnection, device: UsbDevice): AcmSerial? {
            val ifaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            val data = ifaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                ?: run { Log.w(TAG, "no CDC-Data (class 0x0A) interface"); return null }
            // CDC communications interface, ACM subclass (2); falls back to the data interface id.
            val comms = ifaces.firstOrNull {
                it.interfaceClass == UsbConstants.USB_CLASS_COMM &&
                    it.interfaceSubclass == 2
            }?.id ?: data.id
            var epIn: UsbEndpoint? = null
            var epOut: UsbEndpoint? = null
            for (i in 0 until data.endpointCount) {
                val ep = data.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // Any bulk endpoint that is not IN becomes OUT. If there are several, the last
                    // one wins.
                    if (ep.direction == UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
                }
            }
            // OUT is optional. Without it the link is read-only and write() returns false.
            if (epIn == null) { Log.w(TAG, "CDC-Data missing bulk IN endpoint"); return null }
            return AcmSerial(conn, data, comms, epIn, epOut)
        }
    }

    /**
     * Claimed as the instance is built, before the init block runs. Force detaches any kernel
     * driver bound to the interface.
     */
    private val claimed = conn.claimInterface(dataIface, true)
    @Volatile
    private var running = false
    private var readerThread: Thread? = null

    init {
        // The constructor throws here instead of returning null, so callers of open() must handle
        // both a null result and an IOException.
        if (!claimed) throw IOException("claimInterface(${dataIface.id}) failed")
        // SET_LINE_CODING, then SET_CONTROL_LINE_STATE with DTR|RTS.
        // Transfer results are ignored.
        conn.controlTransfer(0x21, 0x20, 0, commsIfaceId,
            byteArrayOf(0x00, 0x10, 0x0E, 0x00, 0, 0, 8), 7, 200)   // set 921600
        conn.controlTransfer(0x21, 0x22, 0x03, commsIfaceId, null, 0, 200)
        Log.i(TAG, "AcmSerial ready data=${dataIface.id} comms=$commsIfaceId in=0x${epIn.address.toString(16)}")
    }

    /** Blocking bulk write (used for the stop_sign LED command). */
    fun write(bytes: ByteArray, timeoutMs: Int = 500): Boolean {
        val out = epOut ?: return false
        var off = 0
        while (off < bytes.size) {
            // Partial transfers advance the offset. A negative result returns false, even if
            // earlier chunks were already sent.
            val n = conn.bulkTransfer(out, bytes, off, bytes.size - off, timeoutMs)
            if (n < 0) return false
            off += n
        }
        return true
    }

    /** Start the blocking reader loop on its own thread. onBytes(buf, n). */
    fun startReader(onBytes: (ByteArray, Int) -> Unit) {
        running = true
        readerThread = thread(isDaemon = true, name = "acm-imu-reader") {
            val buf = ByteArray(maxOf(512, epIn.maxPacketSize))
            while (running) {
                val n = conn.bulkTransfer(epIn, buf, buf.size, 500)   // 500 ms timeout
                // The same buffer is reused on every read and only the first n bytes are valid, so
                // onBytes must copy what it keeps before returning. A throwing callback is logged
                // and the loop keeps reading.
                if (n > 0) try { onBytes(buf, n) } catch (t: Throwable) {
                    Log.w(TAG, "onBytes threw: $t")
                }
            }
        }
    }

    fun close() {
        running = false
        // The 800 ms join outlasts the 500 ms read timeout, so the reader normally exits before
        // the interface is released. The connection itself stays open and remains the caller's to
        // close.
        try { readerThread?.join(800) } catch (_: InterruptedException) {}
        try { conn.releaseInterface(dataIface) } catch (_: Throwable) {}
    }
}
