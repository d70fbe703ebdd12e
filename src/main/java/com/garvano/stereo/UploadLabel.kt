/*
 * Supplies the upload confirmation button's text, chosen by one flag fixed at construction.
 */
package com.garvano.stereo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Upload confirm-button label; [retry] selects the retry wording. */
internal class UploadLabel(
    private val retry: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Wording cannot change per instance; a differing flag needs a new label.
        Text(if (retry) "Retry upload" else "Upload recording")
    }
}
