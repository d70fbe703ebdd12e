package com.garvano.stereo

/**
 * Replaces the whole control list; controls missing from [controls] are dropped.
 */
internal class SetPuControlsUpdate(private val controls: List<RecorderState.PuCtl>) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(st: RecorderState.Snapshot) = st.copy(puControls = controls)
}
