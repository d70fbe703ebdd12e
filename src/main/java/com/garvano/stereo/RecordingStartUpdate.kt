/*
 * Enters recording for a new session directory, zeroing frame, sample and byte counters, clearing
 * lastError and stamping the start on the elapsed-realtime clock, which keeps counting through
 * deep sleep.
 */
package com.garvano.stereo

import android.os.SystemClock
import java.io.File

internal class RecordingStartUpdate(private val session: File) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(
        phase = RecorderState.Phase.RECORDING,
        framesWritten = 0L,
        imuSamples = 0L,
        bytesWritten = 0L,
        sessionDirPath = session.absolutePath,
        recStartRealtimeMs = SystemClock.elapsedRealtime(),
        lastError = null,
    )
}
