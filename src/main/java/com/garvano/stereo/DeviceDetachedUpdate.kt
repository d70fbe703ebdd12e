/*
 * Returns the snapshot to idle with a blank device name; other fields stay.
 */
package com.garvano.stereo

internal object DeviceDetachedUpdate : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(
        phase = RecorderState.Phase.IDLE,
        deviceName = "",
    )
}
