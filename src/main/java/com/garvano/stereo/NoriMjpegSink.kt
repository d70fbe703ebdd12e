/*
 * Stores the MJPEG stream of a single chunk as video.mjpeg and writes a matching CSV index,
 * frames.idx. Each frame's JPEG bytes are appended as they are, and a row records the frame's
 * number, host time, byte offset and length. The counters are volatile so that the service's
 * one-second tick can read them from another thread.
 */
package com.garvano.stereo

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.nio.ByteBuffer

/** Writes one chunk's MJPEG frames, each JPEG as received, with a frames.idx row per frame. */
class NoriMjpegSink(chunkDir: File) {
    private val video = BufferedOutputStream(FileOutputStream(File(chunkDir, "video.mjpeg")), 65536)
    /**
     * The header row is written first, so a reader that skips one line lands on the first frame.
     */
    private val idx = BufferedWriter(FileWriter(File(chunkDir, "frames.idx")))
    @Volatile var framesWritten = 0L; private set
    @Volatile var bytesWritten = 0L; private set
    private var closed = false

    init {
        idx.write(IDX_HEADER)
        idx.write("\n")
    }

    @Synchronized
    fun writeFrame(frame: ByteBuffer, hostNanos: Long) {
        if (closed) return
        // duplicate() copies the remaining bytes without moving the caller's buffer position.
        val jpeg = ByteArray(frame.remaining()).also { frame.duplicate().get(it) }
        video.write(jpeg)
        // Each offset is the byte count before this frame. A 50,000-byte first frame gets offset
        // 0, and the next frame starts at 50000.
        idx.write("$framesWritten,$hostNanos,$bytesWritten,${jpeg.size}\n")
        framesWritten++; bytesWritten += jpeg.size
    }

    @Synchronized
    fun close() {
        // close() runs only once. After that, writeFrame drops any frame that arrives late.
        if (closed) return
        closed = true
        // The two closes are guarded separately, so a failure in the first does not leave the
        // index open.
        try { video.close() } catch (_: Throwable) {}
        try { idx.close() } catch (_: Throwable) {}
    }

    companion object {
        const val IDX_HEADER = "frame,host_ns,offset,len"
    }
}
