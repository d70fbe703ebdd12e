/*
 * Sets the phase to stopping and leaves every other field as it is.
 */
package com.garvano.stereo

internal object StoppingUpdate : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(phase = RecorderState.Phase.STOPPING)
}
