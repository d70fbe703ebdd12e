package com.garvano.stereo

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Confirmed delete: removes the local recording whose name matches [row]
 * (if it still exists), reloads the history and closes the confirmation.
 */
internal class DeleteSessionAction(
    private val context: Context,
    private val row: Ledger.Row,
    private val history: MutableState<List<Ledger.Row>>,
    private val pendingDelete: MutableState<Ledger.Row?>,
) : () -> Unit {
    override fun invoke() {
        // Looked up again by name, because the recording may be gone since confirmation opened.
        val session = Recordings.list(context).firstOrNull { it.name == row.name }
        if (session != null) {
            Recordings.deleteSession(session.dir)
        }
        // History reloads even when nothing was deleted.
        history.value = Ledger.history(context)
        pendingDelete.value = null
    }
}
