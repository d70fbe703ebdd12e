/*
 * Sets the phase to idle while keeping the device name, counters and error.
 */
package com.garvano.stereo

internal object ResetToIdle : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(phase = RecorderState.Phase.IDLE)
}
