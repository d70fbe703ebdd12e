package com.garvano.stereo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UvcTest {
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    private val guidTail = ByteArray(12)

    private fun frame(sub: Int, index: Int, w: Int, h: Int, intervalAt: Int, interval: Int): ByteArray {
        val d = b(30, 0x24, sub, index, 0) + le(w, 2) + le(h, 2) + ByteArray(21)
        le(interval, 4).copyInto(d, intervalAt)
        return d
    }

    @Test fun descriptorsGiveTheStreamingFormatsAndTheirFrames() {
        val raw = b(9, 4, 0, 0, 0, 14, 1, 0, 0) +
            // VideoControl: a processing unit shares subtype 0x05 with an uncompressed frame; it must not count.
            b(11, 0x24, 0x05, 2, 1, 0, 0, 2, 0x1B, 0, 0) +
            b(9, 4, 1, 0, 1, 14, 2, 0, 0) +
            b(11, 0x24, 0x06, 1, 1, 0, 0, 0, 0, 0, 0) +
            frame(0x07, 1, 640, 480, 21, 333_333) +
            b(28, 0x24, 0x10, 2, 2) + "H265".toByteArray() + guidTail + ByteArray(7) +
            frame(0x11, 1, 1280, 720, 17, 166_666) +
            frame(0x11, 2, 1920, 1080, 17, 333_333) +
            b(27, 0x24, 0x04, 3, 1) + "YUY2".toByteArray() + guidTail + ByteArray(6) +
            frame(0x05, 1, 320, 240, 21, 1_000_000)
        val formats = UvcDescriptors.parseFormats(raw)
        assertEquals(listOf("MJPG", "H265", "YUY2"), formats.map { it.fourcc })
        assertEquals(listOf(1, 2, 3), formats.map { it.index })
        assertEquals(listOf(1, 2, 1), formats.map { it.frames.size })
        assertEquals(UvcDescriptors.Frame(1, 640, 480, 333_333), formats[0].frames[0])
        assertEquals(60.0, formats[1].frames[0].fps, 0.01)
        assertEquals(10.0, formats[2].frames[0].fps, 0.01)
        val h265 = UvcDescriptors.preferredFormat(formats)!!
        assertEquals(2, h265.index)
        assertEquals(UvcDescriptors.Frame(2, 1920, 1080, 333_333), UvcDescriptors.largestFrame(h265))
        assertNull(UvcDescriptors.preferredFormat(formats.filter { it.fourcc != "H265" }))
        assertNull(UvcDescriptors.largestFrame(UvcDescriptors.Format(9, "H265")))
    }

    @Test fun probeBlockHasTheUvcLayout() {
        val p = UvcControl.buildProbe(2, 3, 333_333)
        assertEquals(34, p.size)
        assertArrayEquals(b(1, 0, 2, 3) + le(333_333, 4), p.copyOf(8))
        le(1920 * 1080, 4).copyInto(p, 18)
        le(16384, 4).copyInto(p, 22)
        le(90_000, 4).copyInto(p, 26)
        assertEquals(1920 * 1080, UvcControl.parseMaxVideoFrameSize(p))
        assertEquals(16384, UvcControl.parseMaxPayloadTransferSize(p))
        assertEquals(90_000, UvcControl.parseClockFrequency(p))
    }

    @Test fun depacketizerAssemblesFramesAndDropsBadPayloads() {
        val frames = mutableListOf<Triple<String, Long, Boolean>>()
        val d = UvcDepacketizer { au, pts, hasPts -> frames.add(Triple(String(au), pts, hasPts)) }
        fun send(info: Int, data: String, pts: Int? = null) {
            val head = if (pts != null) b(6, info or 0x04) + le(pts, 4) else b(2, info)
            val p = head + data.toByteArray()
            d.onPayload(p + ByteArray(5), p.size)
        }
        send(0x80, "AB", pts = 1000)
        send(0x80, "CD", pts = 1000)
        send(0x82, "E", pts = 1000)          // EOF
        send(0x81, "FG")                     // FID toggles, no EOF yet
        send(0x80, "HI")                     // FID toggles back before an EOF: FG is a frame
        send(0xC0, "XX")                     // error bit: dropped
        d.onPayload(b(1), 1)                 // header too short
        d.onPayload(b(12, 0x80, 1, 2), 4)    // header longer than the payload
        send(0x82, "J")
        assertEquals(listOf(Triple("ABCDE", 1000L, true), Triple("FG", 0L, false), Triple("HIJ", 0L, false)), frames)
        assertEquals(3L, d.framesEmitted)
        assertEquals(3L, d.payloadsDropped)
    }
}
