package com.garvano.stereo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Delete confirm-button label: when the server copy is safe, deleting is
 * framed as removing the local copy only.
 */
internal class DeleteSessionLabel(
    private val safeInCloud: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // 'Delete anyway' appears whenever safeInCloud is false, since no safe server copy is
        // known.
        Text(if (safeInCloud) "Delete local copy" else "Delete anyway")
    }
}
