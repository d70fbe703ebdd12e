/*
 * Copies the ChunkWriter's current frame and byte totals into the snapshot when applied.
 */
package com.garvano.stereo

internal class ChunkWriterCountsUpdate(private val cw: ChunkWriter) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) =
        it.copy(framesWritten = cw.framesWritten, bytesWritten = cw.bytesWritten)
}
