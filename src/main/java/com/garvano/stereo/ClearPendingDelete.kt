/*
 * Closes the delete confirmation by forgetting the remembered row, so nothing awaits deletion.
 */
package com.garvano.stereo

import androidx.compose.runtime.MutableState

internal class ClearPendingDelete(
    private val pendingDelete: MutableState<Ledger.Row?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = null
    }
}
