package com.garvano.stereo

/** Reports a delete tap on [row] by its ledger name. */
internal class DeleteSessionRowAction(
    private val onDelete: (String) -> Unit,
    private val row: Ledger.Row,
) : () -> Unit {
    override fun invoke() {
        // Only the name goes out; the receiver resolves the row itself.
        onDelete(row.name)
    }
}
