package com.garvano.stereo

import android.content.Context

/**
 * The "push data" entry point. Enqueues every existing session via
 * [R2Uploader.enqueueAllExisting] on a background thread, logging any failure,
 * then raises an immediate [OperatorAlert.SYNC_STARTED] alert so the tap always
 * produces an acknowledgement even before anything finishes.
 */
internal class SyncAllAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        Thread {
            runCatching { R2Uploader.enqueueAllExisting(context) }
                .onFailure { CrashLog.writeException(context, "syncAll", it) }
        }.start()
        // Raised right after start(), not after enqueueing, so it appears even if the background
        // work later fails.
        OperatorAlerts.raise(OperatorAlert.SYNC_STARTED)
    }
}
