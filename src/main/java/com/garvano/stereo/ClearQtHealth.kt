package com.garvano.stereo

/** Dismisses the Qt health status block. */
internal object ClearQtHealth : () -> Unit {
    /**
     * Nulling the field is the whole dismissal; no other state changes.
     */
    override fun invoke() {
        RecorderState.setQtHealth(null)
    }
}
