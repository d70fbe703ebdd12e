/*
 * Stores v in gainSysGain, leaving every other snapshot field unchanged.
 */
package com.garvano.stereo

internal class SetGainUpdate(private val v: Int) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(gainSysGain = v)
}
