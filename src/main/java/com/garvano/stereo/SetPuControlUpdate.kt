/*
 * Sets cur to v on every control with a matching selector, keeping list order; with no match, no
 * values change.
 */
package com.garvano.stereo

internal class SetPuControlUpdate(private val selector: Int, private val v: Int) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(st: RecorderState.Snapshot) = st.copy(
        puControls = st.puControls.map { if (it.selector == selector) it.copy(cur = v) else it }
    )
}
