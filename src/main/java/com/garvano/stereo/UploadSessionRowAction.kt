/*
 * Forwards an upload tap on its row to the supplied handler unchanged.
 */
package com.garvano.stereo

internal class UploadSessionRowAction(
    private val onUpload: (Ledger.Row) -> Unit,
    private val row: Ledger.Row,
) : () -> Unit {
    override fun invoke() {
        onUpload(row)
    }
}
