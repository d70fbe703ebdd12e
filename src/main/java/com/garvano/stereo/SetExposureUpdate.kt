/*
 * Stores v in exposureNs, leaving every other snapshot field unchanged.
 */
package com.garvano.stereo

internal class SetExposureUpdate(private val v: Int) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(exposureNs = v)
}
