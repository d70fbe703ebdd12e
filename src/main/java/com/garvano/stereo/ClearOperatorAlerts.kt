package com.garvano.stereo

/** Dismisses every outstanding alert at once. */
internal object ClearOperatorAlerts : () -> Unit {
    override fun invoke() {
        // One clear() call empties every alert; none is dismissed individually.
        OperatorAlerts.clear()
    }
}
