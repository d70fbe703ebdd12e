/*
 * Copies the sink's current frame and byte totals into the snapshot when applied.
 */
package com.garvano.stereo

internal class NoriSinkCountsUpdate(private val s: NoriMjpegSink) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) =
        it.copy(framesWritten = s.framesWritten, bytesWritten = s.bytesWritten)
}
