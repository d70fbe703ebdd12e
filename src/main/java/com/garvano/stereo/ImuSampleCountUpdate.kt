/*
 * Copies the service's current IMU sample count into the snapshot when applied.
 */
package com.garvano.stereo

internal class ImuSampleCountUpdate(private val service: RecordingService) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(imuSamples = service.imuSamples)
}
