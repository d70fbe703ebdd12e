/*
 * Checks ChunkWriter's rotation. A chunk closes only at the first keyframe after the time limit,
 * and the close callback reports per-chunk counts. The new chunk must get its own calibration, its
 * own index and a stream that starts decodable.
 */
package com.garvano.stereo

import com.garvano.stereo.stubs.ArielCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ChunkWriterTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds an Annex B NAL unit: a start code, a two-byte H.265 header with the type in bits 1 to
     * 6, then size filler bytes. Types 32 to 34 are the parameter sets, 19 is an IDR and 1 is a
     * non-key slice.
     */
    private fun nal(type: Int, size: Int) = byteArrayOf(0, 0, 0, 1, (type shl 1).toByte(), 1) + ByteArray(size) { 0x55 }

    @Test fun rotatesOnTheFirstKeyframeAfterTheTimeLimit() {
        val closed = Collections.synchronizedList(mutableListOf<ChunkWriter.ChunkStats>())
        val w = ChunkWriter(tmp.root, ArielCamera().calibration, 0, 0) { _, st -> closed.add(st) }
        val min = 60_000_000_000L
        val params = nal(32, 4) + nal(33, 4) + nal(34, 2)
        w.start()
        w.writeFrame(params + nal(19, 40), 0, -1, false)
        w.writeImuSample(ImuSample(0, 1, 0f, 0f, 1f, 0f, 0f, 0f))
        w.writeFrame(nal(1, 10), 11 * min, -1, false)          // past the limit, but not a keyframe
        w.writeFrame(nal(19, 40), 11 * min + 1, -1, false)     // rotates: opens chunk_000001
        w.writeImuSample(ImuSample(1, 2, 0f, 0f, 1f, 0f, 0f, 0f))
        w.close()

        // Chunk 0 closes at rotation with 2 frames. Chunk 1 closes at close() as final with 1
        // frame, and its frameBase of 2 counts the frames before it.
        assertEquals(listOf(0 to false, 1 to true), closed.map { it.index to it.final })
        assertEquals(listOf(2L, 1L), closed.map { it.frames })
        assertEquals(listOf(1L, 1L), closed.map { it.imuSamples })
        assertEquals(2L, closed[1].frameBase)
        assertEquals(3L, w.framesWritten)
        val c1 = File(tmp.root, "chunk_000001")
        assertTrue(File(c1, "calibration.json").exists())
        // Index 0 is the header row, and the first data row carries the global frame number 2.
        val row = File(c1, "frames.idx").readLines()[1].split(',')
        assertEquals("2", row[0])
        // The new chunk starts decodable: the parameter sets are carried over in front of its IDR.
        assertEquals((params + nal(19, 40)).toList(), File(c1, "video.h265").readBytes().toList())
    }
}
