package com.garvano.stereo

/**
 * Replaces the whole control list; controls missing from ui are dropped.
 */
internal class SetPuControlsUpdate(private val ui: List<RecorderState.PuCtl>) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(st: RecorderState.Snapshot) = st.copy(puControls = ui)
}
