/*
 * Sets the phase to device-ready and clears the session directory path, keeping counters.
 */
package com.garvano.stereo

internal object NoriDeviceReadyStopUpdate : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(
        phase = RecorderState.Phase.DEVICE_READY,
        sessionDirPath = "",
    )
}
