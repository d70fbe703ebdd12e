package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.util.Log

/**
 * Live UVC Processing-Unit camera-quality control (brightness, contrast, …).
 * Pure UVC control transfers on the already-open connection.
 */
object UvcPuControls {
    private const val TAG = "UvcPuControls"
    private const val BM_GET = 0xA1  // dev-to-host, class, interface
    private const val BM_SET = 0x21  // host-to-dev, class, interface
    private const val SET_CUR = 0x01
    private const val GET_CUR = 0x81
    private const val GET_MIN = 0x82
    private const val GET_MAX = 0x83
    private const val GET_DEF = 0x87
    private const val TIMEOUT = 500
    private const val VC_PROCESSING_UNIT = 0x05

    /** One adjustable control as advertised by the device. */
    data class Control(val selector: Int, val name: String, val len: Int,
                       val min: Int, val max: Int, val def: Int, val cur: Int)

    /** A control to probe: bmControls bit, UVC selector, display name, length, signed. */
    private data class Def(val bit: Int, val selector: Int, val name: String,
                           val len: Int, val signed: Boolean)

    // PU bmControls bit -> selector, in display order.
    private val DEFS = listOf(
        Def(0, 0x02, "Brightness", 2, true),
        Def(1, 0x03, "Contrast", 2, false),
        Def(2, 0x06, "Hue", 2, true),
        Def(3, 0x07, "Saturation", 2, false),
        Def(4, 0x08, "Sharpness", 2, false),
        Def(5, 0x09, "Gamma", 2, false),
        Def(6, 0x0A, "White Balance", 2, false),
        Def(8, 0x01, "Backlight", 2, false),
        Def(9, 0x04, "Gain", 2, false),
        Def(10, 0x05, "Power Line Freq", 1, false)
    )

    /** Walk the raw descriptors for the Processing Unit id (subtype 0x05). */
    private fun puId(raw: ByteArray): Int {
        var i = 0
        while (i + 3 < raw.size) {
            val len = raw[i].toInt() and 0xFF
            // A length under 2 would stall the walk, and one past the end would overrun the
            // buffer, so either ends the scan.
            if (len < 2 || i + len > raw.size) break
            if ((raw[i + 1].toInt() and 0xFF) == 0x24 && (raw[i + 2].toInt() and 0xFF) == VC_PROCESSING_UNIT)
                // The first Processing Unit found wins; -1 means there is none.
                return raw[i + 3].toInt() and 0xFF
            i += len
        }
        return -1
    }

    /** Read the PU bmControls bitmap (its trailing [len][bitmap…] field). */
    private fun bmControls(raw: ByteArray): Long {
        var i = 0
        while (i + 7 < raw.size) {
            val len = raw[i].toInt() and 0xFF
            if (len < 2 || i + len > raw.size) break
            if ((raw[i + 1].toInt() and 0xFF) == 0x24 && (raw[i + 2].toInt() and 0xFF) == VC_PROCESSING_UNIT) {
                // Byte 7 of the PU descriptor is bControlSize; the bitmap bytes follow it, least
                // significant byte first.
                val bmLen = raw[i + 7].toInt() and 0xFF
                var bits = 0L
                for (b in 0 until bmLen) if (i + 8 + b < raw.size)
                    // Byte b fills bits 8*b upward, so bytes 0x7F, 0x17 give 0x177F. Bytes beyond
                    // the buffer are left as zero.
                    bits = bits or ((raw[i + 8 + b].toLong() and 0xFF) shl (8 * b))
                return bits
            }
            i += len
        }
        return 0
    }

    private fun get(conn: UsbDeviceConnection, req: Int, sel: Int, index: Int,
                    len: Int, signed: Boolean): Int? {
        val b = ByteArray(len)
        val n = conn.controlTransfer(BM_GET, req, sel shl 8, index, b, len, TIMEOUT)
        // A negative result or a short read both count as unreadable.
        if (n < len) return null
        val u = if (len == 1) b[0].toInt() and 0xFF
                else ((b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8))
        // Sign-extends a 16-bit word for signed controls: 0xFFF6 becomes -10. One-byte values are
        // never sign-extended.
        return if (!signed) u else if (u >= 0x8000) u - 0x10000 else u
    }

    /** SET one PU control (low byte for 1-byte, word for 2-byte). Returns the
     *  transfer result. */
    fun setControl(conn: UsbDeviceConnection, device: UsbDevice, selector: Int,
                   len: Int, value: Int): Int {
        val raw = conn.rawDescriptors ?: return -1
        val id = puId(raw)
        // Returns -1 like a failed control transfer, so callers can handle both the same way.
        if (id < 0) return -1
        val vcIf = CalibrationReader.vcInterfaceNumber(device)
        val data = if (len == 1) byteArrayOf((value and 0xFF).toByte())
                   else byteArrayOf((value and 0xFF).toByte(), ((value ushr 8) and 0xFF).toByte())
        // wValue carries the selector in its high byte; wIndex packs the Processing Unit id high
        // and the VC interface number low, e.g. id 2 on interface 0 gives 0x0200.
        val r = conn.controlTransfer(BM_SET, SET_CUR, selector shl 8, (id shl 8) or (vcIf and 0xFF),
            data, len, TIMEOUT)
        Log.i(TAG, "SET sel=0x%02x value=%d -> r=%d".format(selector, value, r))
        return r
    }

    /** Enumerate the adjustable controls with live min/max/def/cur. */
    fun enumerate(conn: UsbDeviceConnection, device: UsbDevice): List<Control> {
        val raw = conn.rawDescriptors ?: return emptyList()
        val id = puId(raw)
        if (id < 0) { Log.w(TAG, "no Processing Unit in descriptors"); return emptyList() }
        val vcIf = CalibrationReader.vcInterfaceNumber(device)
        val index = (id shl 8) or (vcIf and 0xFF)
        val bm = bmControls(raw)
        Log.i(TAG, "PU id=$id vc=$vcIf bmControls=0b${bm.toString(2)} (0x${bm.toString(16)})")

        // Turn off white-balance-temperature auto if advertised (bit 12, selector 0x0B).
        if ((bm shr 12) and 1L == 1L) {
            // Runs before the probe loop. A failed transfer is only logged and does not stop
            // enumeration.
            val r = conn.controlTransfer(BM_SET, SET_CUR, 0x0B shl 8, index, byteArrayOf(0), 1, TIMEOUT)
            Log.i(TAG, "WB-temp-auto -> off (r=$r)")
        }

        val out = mutableListOf<Control>()
        for (d in DEFS) {
            if ((bm shr d.bit) and 1L != 1L) continue
            val mn = get(conn, GET_MIN, d.selector, index, d.len, d.signed)
            val mx = get(conn, GET_MAX, d.selector, index, d.len, d.signed)
            val cur = get(conn, GET_CUR, d.selector, index, d.len, d.signed)
            val def = get(conn, GET_DEF, d.selector, index, d.len, d.signed)
            // An advertised control is only kept if min, max and cur read back
            // and min < max.
            if (mn == null || mx == null || cur == null || mn >= mx) {
                Log.i(TAG, "${d.name}: advertised but unreadable (min=$mn max=$mx cur=$cur) — skipped")
                continue
            }
            Log.i(TAG, "${d.name}: min=$mn max=$mx cur=$cur def=$def")
            // If GET_DEF fails, the current value stands in as the default.
            out.add(Control(d.selector, d.name, d.len, mn, mx, def ?: cur, cur))
        }
        Log.i(TAG, "enumerate -> ${out.size} adjustable controls")
        return out
    }
}
