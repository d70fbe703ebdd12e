package com.garvano.stereo

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The byte-level rules recording rests on: bridge framing, keyframe start, parameter sets, pts. */
class StreamRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun bridgeParserResyncsAcrossReadsAndDropsBadCrc() {
        val a = YctcBridge.frame(YctcBridge.T_GAIN, byteArrayOf(0, 4, 0, 0), seq = 7)
        val bad = YctcBridge.frame(YctcBridge.T_START, byteArrayOf(5)).also { it[10] = 6 }
        val b = YctcBridge.frame(YctcBridge.T_FW_VERSION, seq = 300)
        val stream = byteArrayOf(1, 2, 'S'.code.toByte()) + a + bad + b
        val p = YctcBridge.Parser()
        val msgs = p.feed(stream.copyOf(20), 20) + p.feed(stream.copyOfRange(20, stream.size), stream.size - 20)
        assertEquals(listOf(YctcBridge.T_GAIN to 7, YctcBridge.T_FW_VERSION to 300), msgs.map { it.type to it.seq })
        assertEquals(listOf<Byte>(0, 4, 0, 0), msgs[0].payload.toList())
        assertEquals(1L, p.crcErrors)
        assertEquals(3L, p.framesTotal)
    }

    private fun nal(type: Int, size: Int) = byteArrayOf(0, 0, 0, 1, (type shl 1).toByte(), 1) + ByteArray(size) { 0x55 }

    @Test fun sinkStartsOnKeyframeSeedsParameterSetsAndUnwrapsPts() {
        val params = nal(32, 4) + nal(33, 4) + nal(34, 2)
        val sink = VideoSink(tmp.root, frameBase = 10, seedParamSets = params)
        val wrap = 1L shl 32
        sink.writeFrame(nal(1, 20), 0, wrap - 100_000, true)              // before any keyframe: dropped
        sink.writeFrame(nal(19, 30), 0, wrap - 1_000, true)                // IDR without its own parameter sets
        sink.writeFrame(nal(1, 20), 33_000_000, 32_000, true)              // pts wrapped past 2^32
        sink.writeFrame(nal(1, 20), 66_000_000, 900_000_000, true)         // pts far from the host clock
        sink.close()
        assertEquals(1L, sink.framesDroppedPreKey)
        assertEquals(1L, sink.ptsRejected)
        val rows = File(tmp.root, "frames.idx").readLines().drop(1).map { it.split(',') }
        assertEquals(listOf("10", "11", "12"), rows.map { it[0] })
        assertEquals(listOf(wrap - 1_000, wrap + 32_000, -1L), rows.map { it[2].toLong() })
        val first = params.size + nal(19, 30).size
        assertEquals(listOf(0L to first, first.toLong() to 26), rows.take(2).map { it[3].toLong() to it[4].toInt() })
        val video = File(tmp.root, "video.h265").readBytes()
        assertEquals((params + nal(19, 30)).toList(), video.copyOf(first).toList())
        assertEquals(first + 52, video.size)
    }
}
