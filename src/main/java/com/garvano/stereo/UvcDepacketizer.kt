/*
 * Turns a stream of UVC payloads into whole frames. Each payload's header is checked and stripped,
 * and its data is appended to one buffer. The buffer goes to onFrame with the last PTS seen,
 * either when the EOF bit is set or when the FID bit flips.
 */
package com.garvano.stereo

import java.io.ByteArrayOutputStream

/** Assembles video frames from UVC payloads (a header, then frame data). */
class UvcDepacketizer(private val onFrame: (au: ByteArray, pts: Long, hasPts: Boolean) -> Unit) {
    private companion object {
        const val FID = 0x01
        const val EOF = 0x02
        const val PTS = 0x04
        const val ERR = 0x40
    }

    private val frame = ByteArrayOutputStream()
    private var fid = -1
    private var pts = 0L
    private var hasPts = false

    var framesEmitted = 0L; private set
    var payloadsDropped = 0L; private set

    fun onPayload(buf: ByteArray, len: Int) {
        val hl = if (len > 0) buf[0].toInt() and 0xFF else 0
        val info = if (len > 1) buf[1].toInt() and 0xFF else 0
        // A payload shorter than 2 bytes always fails one of these tests, so empty payloads are
        // counted as dropped.
        if (hl < 2 || hl > len || info and ERR != 0) { payloadsDropped++; return }
        val f = info and FID
        // A toggled FID starts a new frame even when the last one never saw its EOF.
        if (fid >= 0 && f != fid && frame.size() > 0) emit()
        fid = f
        // The PTS is read only after the FID emit above, so a new frame's timestamp never lands on
        // the frame it closes. Bytes 2 to 5 hold it little-endian.
        if (info and PTS != 0 && hl >= 6) {
            pts = (0 until 4).fold(0L) { v, k -> v or ((buf[2 + k].toLong() and 0xFF) shl (8 * k)) }
            hasPts = true
        }
        frame.write(buf, hl, len - hl)
        if (info and EOF != 0) emit()
    }

    private fun emit() {
        if (frame.size() > 0) {
            framesEmitted++
            onFrame(frame.toByteArray(), pts, hasPts)
        }
        // Clearing pts and hasPts makes a frame with no PTS-bearing payload report pts 0 and
        // hasPts false.
        frame.reset()
        hasPts = false
        pts = 0L
    }
}
