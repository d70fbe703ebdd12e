/*
 * Scans the head of an HEVC Annex-B access unit for a prefix SEI message of payload type 240 that
 * begins with a fixed four-byte marker, and decodes stereo frame metadata from it. parse finds
 * start codes within the first 4096 bytes and hands each prefix SEI body to seiMessages.
 * seiMessages strips emulation-prevention bytes through unescape and walks the SEI message list,
 * and decode reads little-endian fields at fixed payload offsets with u16, u32 and u64.
 */
package com.garvano.stereo

object FrameUserData {
    private const val MAGIC = 0x43544359L
    private const val PAYLOAD_TYPE = 240
    private const val PAYLOAD_MIN = 48
    private const val NAL_PREFIX_SEI = 39
    private const val SCAN_LIMIT = 4096

    data class Meta(
        val version: Int,
        val leftFrameId: Long,
        val rightFrameId: Long,
        val leftVpssPtsUs: Long,
        val rightVpssPtsUs: Long,
        val leftExposureUs: Long,
        val rightExposureUs: Long,
    ) {
        val frameId: Long get() = leftFrameId
    }

    fun parse(au: ByteArray): Meta? {
        val limit = minOf(au.size, SCAN_LIMIT)
        var i = 0
        while (i + 4 < limit) {
            val sc = when {
                au[i] == 0.toByte() && au[i + 1] == 0.toByte() && au[i + 2] == 1.toByte() -> i + 3
                au[i] == 0.toByte() && au[i + 1] == 0.toByte() &&
                    au[i + 2] == 0.toByte() && au[i + 3] == 1.toByte() -> i + 4
                else -> { i++; continue }
            }
            // The two-byte NAL header must lie inside the scan window, and SEI parsing starts
            // after it at sc + 2.
            if (sc + 1 >= limit) return null
            val type = (au[sc].toInt() shr 1) and 0x3F
            // Stop once a VCL NAL unit is reached
            if (type <= 31) return null
            if (type == NAL_PREFIX_SEI) {
                seiMessages(au, sc + 2, limit)?.let { return it }
            }
            // Resuming just past the first header byte keeps closely packed start codes findable.
            i = sc + 1
        }
        return null
    }

    private fun seiMessages(au: ByteArray, from: Int, limit: Int): Meta? {
        val b = unescape(au, from, limit)
        var p = 0
        while (p < b.size) {
            var type = 0
            // Type and size use SEI 0xFF extension coding: each 0xFF adds 255 and the first other
            // byte ends the value, so bytes FF 05 give 260.
            while (p < b.size && (b[p].toInt() and 0xFF) == 0xFF) { type += 255; p++ }
            if (p >= b.size) return null
            type += (b[p].toInt() and 0xFF); p++
            var size = 0
            while (p < b.size && (b[p].toInt() and 0xFF) == 0xFF) { size += 255; p++ }
            if (p >= b.size) return null
            size += (b[p].toInt() and 0xFF); p++
            if (size <= 0) return null
            if (p + size > b.size) return null
            // Reading stops at payload byte 39 in decode, so the 48-byte minimum keeps every field
            // in bounds.
            if (type == PAYLOAD_TYPE && size >= PAYLOAD_MIN && u32(b, p) == MAGIC) {
                return decode(b, p)
            }
            // A 0x80 byte directly after a payload is taken as the RBSP trailing bits, which ends
            // the message list.
            if (p + size < b.size && (b[p + size].toInt() and 0xFF) == 0x80) return null
            p += size
        }
        return null
    }

    private fun decode(b: ByteArray, o: Int): Meta = Meta(
        version = u16(b, o + 4),
        leftFrameId = u32(b, o + 32),
        rightFrameId = u32(b, o + 36),
        leftVpssPtsUs = u64(b, o + 8),
        rightVpssPtsUs = u64(b, o + 16),
        leftExposureUs = u32(b, o + 24),
        rightExposureUs = u32(b, o + 28),
    )

    /**
     * Copies au from index from up to limit, dropping the 03 of each 00 00 03 run, and trims the
     * result to the bytes actually written.
     */
    private fun unescape(au: ByteArray, from: Int, limit: Int): ByteArray {
        val out = ByteArray(limit - from)
        var n = 0
        var i = from
        while (i < limit) {
            if (i + 2 < limit && au[i] == 0.toByte() && au[i + 1] == 0.toByte() && au[i + 2] == 3.toByte()) {
                out[n++] = 0; out[n++] = 0; i += 3
            } else out[n++] = au[i++]
        }
        return if (n == out.size) out else out.copyOf(n)
    }

    /**
     * The bytes are read little-endian, and u32 and u64 build the value in a Long, so u32 is never
     * negative.
     */
    private fun u16(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = v or ((b[o + i].toLong() and 0xFFL) shl (8 * i))
        return v
    }

    private fun u64(b: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = v or ((b[o + i].toLong() and 0xFFL) shl (8 * i))
        return v
    }
}
