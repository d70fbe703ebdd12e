package com.garvano.stereo

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Confirmed upload: enqueues the local recording whose name matches [row]
 * (if it still exists), reloads the history and closes the confirmation.
 */
internal class UploadSessionAction(
    private val context: Context,
    private val row: Ledger.Row,
    private val history: MutableState<List<Ledger.Row>>,
    private val pendingUpload: MutableState<Ledger.Row?>,
) : () -> Unit {
    override fun invoke() {
        // Looked up again by name; if the recording was removed since the prompt, nothing is
        // enqueued.
        val session = Recordings.list(context).firstOrNull { it.name == row.name }
        if (session != null) {
            R2Uploader.enqueueSession(context, session.dir)
        }
        // History reloads whether or not anything was enqueued.
        history.value = Ledger.history(context)
        pendingUpload.value = null
    }
}
