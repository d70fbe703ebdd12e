package com.garvano.stereo

/** The list item key: the row's own [Ledger.Row.name]. */
internal object SessionRowName : (Ledger.Row) -> String {
    /**
     * Lazy list keys must be unique, so row names must not repeat.
     */
    override fun invoke(row: Ledger.Row): String = row.name
}
