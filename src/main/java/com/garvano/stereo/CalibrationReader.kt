package com.garvano.stereo

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.util.Log
import java.util.zip.CRC32

/**
 * Reads the stereo calibration blob from the device over UVC extension-unit control transfers.
 *
 * Protocol (all control transfers on unit 0x0A, multi-byte fields little-endian):
 *   1. INFO  ← GET_CUR(512): 16 bytes = schema (u16 @0), version (u16 @2), crc32 (u32 @4), len (u32 @8)
 *   2. loop while off < len:
 *        COMMAND  → SET_CUR(1024): 16-byte READ_CHUNK request for offset off (max 48 bytes)
 *        TRANSFER ← GET_CUR(768): 60 bytes = off (u32 @4), len (u16 @8), crc16 (u16 @10), data @12
 *   3. assemble + verify CRC32 and magic "ZXCZ".
 */
object CalibrationReader {
    private const val TAG = "CalibReader"
    private const val XU_UNIT = 0x0A
    private const val BM_GET = 0xA1            // GET request, interface target, device->host
    private const val GET_CUR = 0x81
    private const val SET_CUR = 0x01
    private const val BM_SET = 0x21            // SET request, interface target, host->device
    private const val CHUNK = 48
    private const val TIMEOUT = 800

    /**
     * Claim the Video Control interface, read the blob, release. Returns null if the
     * device has no calibration yet (len == 0) or any step fails.
     */
    fun read(conn: UsbDeviceConnection, device: UsbDevice): ByteArray? {
        val vcIf = vcInterfaceNumber(device)
        // wIndex puts the interface number in the low byte and the extension unit id in the high
        // byte. For example, interface 1 gives 0x0A01.
        val windex = (vcIf and 0xFF) or (XU_UNIT shl 8)
        val vcInterface = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.id == vcIf }
        // If the interface is missing or the claim fails, the transfers are still tried. The
        // finally block releases only when claimed is true.
        val claimed = vcInterface != null && conn.claimInterface(vcInterface, true)
        return try {
            // INFO
            val info = ByteArray(16)
            var r = conn.controlTransfer(BM_GET, GET_CUR, 512, windex, info, info.size, TIMEOUT)
            // A reply shorter than 16 bytes counts as failure, so a partial header is never
            // parsed.
            if (r < info.size) { Log.w(TAG, "INFO GET_CUR failed r=$r (vc=$vcIf)"); return null }
            val schema = u16(info, 0); val version = u16(info, 2)
            val crc = u32(info, 4); val len = u32(info, 8).toInt()
            Log.i(TAG, "INFO schema=$schema ver=$version len=$len crc32=0x${crc.toString(16)}")
            // This caps the allocation at 1 MiB (1 shl 20 = 1048576 bytes). A u32 above
            // Int.MAX_VALUE goes negative after toInt() and fails the first test.
            if (len <= 0 || len > (1 shl 20)) { Log.w(TAG, "no calibration on device (len=$len)"); return null }

            val blob = ByteArray(len)
            var off = 0
            while (off < len) {
                // The last chunk may be shorter. A len of 100 gives requests of 48, 48 and 4
                // bytes.
                val want = minOf(CHUNK, len - off)
                // COMMAND SET_CUR(0x0400): 16-byte SET buffer selecting this chunk
                val sel = ByteArray(16).also {
                    it[0] = 0x05                      // READ_CHUNK
                    it[2] = 0x01; it[3] = 0x00
                    // The offset is little-endian in bytes 8..11. An off of 0x1234 is sent as
                    // 0x34, 0x12, 0x00, 0x00.
                    it[8]  = (off and 0xFF).toByte()
                    it[9]  = ((off ushr 8) and 0xFF).toByte()
                    it[10] = ((off ushr 16) and 0xFF).toByte()
                    it[11] = ((off ushr 24) and 0xFF).toByte()
                    // want never exceeds CHUNK (48), so it fits in one byte.
                    it[12] = want.toByte()
                }
                r = conn.controlTransfer(BM_SET, SET_CUR, 0x0400, windex, sel, sel.size, TIMEOUT)
                if (r < 0) { Log.w(TAG, "COMMAND SET_CUR failed at off=$off"); return null }
                // TRANSFER GET_CUR(0x0300): 60-byte reply, 12-byte header + up to 48 data bytes
                val reply = ByteArray(12 + CHUNK)
                r = conn.controlTransfer(BM_GET, GET_CUR, 0x0300, windex, reply, reply.size, TIMEOUT)
                if (r < reply.size) { Log.w(TAG, "TRANSFER GET_CUR failed r=$r at off=$off"); return null }
                val rOff = u32(reply, 4).toInt()
                val rLen = u16(reply, 8)
                val rCrc = u16(reply, 10)
                // The reply must echo the requested offset and length. rLen <= CHUNK also keeps
                // copyOfRange inside the 60-byte reply.
                if (rOff != off || rLen != want || rLen > CHUNK) {
                    Log.w(TAG, "TRANSFER mismatch off=$rOff/$off len=$rLen/$want"); return null
                }
                val chunk = reply.copyOfRange(12, 12 + rLen)
                if (YctcBridge.crc16(chunk) != rCrc) { Log.w(TAG, "chunk crc16 mismatch at off=$off"); return null }
                System.arraycopy(chunk, 0, blob, off, rLen)
                // rLen equals want here, so off lands exactly on len when the loop ends.
                off += rLen
            }
            if (crc32(blob, len) != crc) { Log.w(TAG, "blob CRC32 mismatch"); return null }
            // len can still be 1..3 here. The len < 4 test short-circuits before blob[0..3] is
            // indexed.
            if (len < 4 || blob[0] != 'Z'.code.toByte() || blob[1] != 'X'.code.toByte() ||
                blob[2] != 'C'.code.toByte() || blob[3] != 'Z'.code.toByte()) {
                Log.w(TAG, "bad magic (not ZXCZ)"); return null
            }
            // Bytes 16..31 hold the model text, cut at the first NUL. A blob shorter than 32 bytes
            // makes this throw, and the catch below turns that into null.
            val model = String(blob, 16, 16, Charsets.US_ASCII).substringBefore('\u0000')
            Log.i(TAG, "calibration OK: $len bytes, model='$model', crc32 verified")
            blob
        } catch (t: Throwable) {
            Log.w(TAG, "calibration read threw: $t"); null
        } finally {
            // runCatching stops a release failure from replacing the returned value.
            if (claimed && vcInterface != null) runCatching { conn.releaseInterface(vcInterface) }
        }
    }

    /** Interface number of the Video Control interface (0 if none is found). */
    fun vcInterfaceNumber(device: UsbDevice): Int {
        for (i in 0 until device.interfaceCount) {
            val itf = device.getInterface(i)
            // Subclass 1 is the UVC Video Control subclass.
            if (itf.interfaceClass == UsbConstants.USB_CLASS_VIDEO &&
                itf.interfaceSubclass == 1) return itf.id
        }
        // With no match, transfers are addressed to interface 0.
        return 0
    }

    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    /**
     * This returns a Long so that values above 0x7FFFFFFF stay positive. It can then be compared
     * directly with CRC32.value.
     */
    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xFF)) or ((b[o + 1].toLong() and 0xFF) shl 8) or
        ((b[o + 2].toLong() and 0xFF) shl 16) or ((b[o + 3].toLong() and 0xFF) shl 24)
    private fun crc32(data: ByteArray, len: Int): Long {
        val c = CRC32(); c.update(data, 0, len); return c.value
    }
}
