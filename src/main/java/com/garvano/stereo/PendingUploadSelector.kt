package com.garvano.stereo

import androidx.compose.runtime.MutableState

/** Routes an upload tap to "ask for confirmation" by remembering the row. */
internal class PendingUploadSelector(
    private val pendingUpload: MutableState<Ledger.Row?>,
) : (Ledger.Row) -> Unit {
    override fun invoke(row: Ledger.Row) {
        // Stores the tapped row as given, without checking it against history.
        pendingUpload.value = row
    }
}
