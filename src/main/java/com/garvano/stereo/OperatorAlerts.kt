package com.garvano.stereo

object OperatorAlerts {
    /** One-shot alert. The nonce is bumped so the same alert raised twice in a
     *  row still counts as a new one. */
    fun raise(alert: OperatorAlert) {
        // The alert is logged before the state changes.
        CrashLog.line("alert", alert.name)
        RecorderState.update { it.copy(alert = alert, alertNonce = it.alertNonce + 1) }
    }

    fun clear() {
        // Returns the same state object when no alert is set, so clearing twice changes nothing.
        RecorderState.update { if (it.alert == null) it else it.copy(alert = null) }
    }
}
