/*
 * Inspects HEVC Annex-B access units held in memory, building codec-specific data from the
 * parameter sets and detecting random-access pictures. Both public functions share one start-code
 * scan, which passes each NAL type, header offset and start code offset to a callback.
 */
package com.garvano.stereo

import java.io.ByteArrayOutputStream

object HevcNal {
    private const val VPS = 32
    private const val SPS = 33
    private const val PPS = 34
    private const val IDR_W_RADL = 19
    private const val IDR_N_LP = 20
    private const val CRA = 21

    // Walks Annex-B start codes (3- and 4-byte) and reports each NAL type, header offset and start code offset
    private inline fun forEachNal(au: ByteArray, cb: (type: Int, nalOffset: Int, scStart: Int) -> Unit) {
        val n = au.size
        var i = 0
        // The loop ends four bytes before the array end, so a start code in the last four bytes is
        // never reported.
        while (i < n - 4) {
            val sc3 = (au[i] == 0.toByte() && au[i+1] == 0.toByte() && au[i+2] == 1.toByte())
            val sc4 = (i + 5 < n && au[i] == 0.toByte() && au[i+1] == 0.toByte() && au[i+2] == 0.toByte() && au[i+3] == 1.toByte())
            if (sc3 || sc4) {
                // For 00 00 00 01 the three-byte test fails on its third byte, so the four-byte
                // branch supplies the header offset.
                val nal = if (sc3) i + 3 else i + 4
                val type = (au[nal].toInt() shr 1) and 0x3F
                cb(type, nal, i)
                i = nal + 1
            } else i++
        }
    }

    // Concatenates the VPS, SPS and PPS NAL units (with start codes) in that order; null if any is missing
    fun extractCsd(au: ByteArray): ByteArray? {
        data class Span(val start: Int, var end: Int)

        val spans = LinkedHashMap<Int, Span>()
        var current: Span? = null
        forEachNal(au) { type, _, scStart ->
            current?.let { if (it.end == -1) it.end = scStart }
            current = when (type) {
                // A repeated type overwrites the earlier span, so the last VPS, SPS or PPS in the
                // unit is the one emitted.
                VPS, SPS, PPS -> Span(scStart, -1).also { spans[type] = it }
                else -> null
            }
        }
        // A parameter set that is the final NAL runs to the end of the array.
        current?.let { if (it.end == -1) it.end = au.size }

        if (!spans.containsKey(VPS) || !spans.containsKey(SPS) || !spans.containsKey(PPS)) return null

        val out = ByteArrayOutputStream()
        for (type in intArrayOf(VPS, SPS, PPS)) {
            val span = spans[type]!!
            out.write(au, span.start, span.end - span.start)
        }
        return out.toByteArray()
    }

    // contains an IDR or CRA
    fun hasIdr(au: ByteArray): Boolean {
        var found = false
        forEachNal(au) { type, _, _ ->
            when (type) {
                // The scan continues over every NAL even after a match.
                IDR_W_RADL, IDR_N_LP, CRA -> found = true
            }
        }
        return found
    }
}
