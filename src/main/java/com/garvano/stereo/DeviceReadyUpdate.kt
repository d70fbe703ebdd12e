/*
 * Marks the device ready under a fixed name, stores msg as the video format and clears lastError.
 */
package com.garvano.stereo

internal class DeviceReadyUpdate(private val msg: String) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) =
        it.copy(phase = RecorderState.Phase.DEVICE_READY, deviceName = "Ariel", videoFormat = msg, lastError = null)
}
