package com.garvano.stereo

import androidx.compose.runtime.MutableState

/**
 * Routes a delete tap to "ask for confirmation" by remembering the history
 * row whose [Ledger.Row.name] matches, or none if no row matches.
 */
internal class PendingDeleteSelector(
    private val history: MutableState<List<Ledger.Row>>,
    private val pendingDelete: MutableState<Ledger.Row?>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        // The first row with this name wins; an unmatched name stores null and opens nothing.
        pendingDelete.value = history.value.firstOrNull { it.name == name }
    }
}
