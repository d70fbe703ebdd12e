/*
 * Closes the upload confirmation by clearing the remembered row, so nothing awaits upload.
 */
package com.garvano.stereo

import androidx.compose.runtime.MutableState

internal class ClearPendingUpload(
    private val pendingUpload: MutableState<Ledger.Row?>,
) : () -> Unit {
    override fun invoke() {
        pendingUpload.value = null
    }
}
