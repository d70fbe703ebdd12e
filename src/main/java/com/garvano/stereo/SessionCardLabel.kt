/*
 * Renders a session card button's label text, ignoring the row scope it is given.
 */
package com.garvano.stereo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A session card's small, semibold button label. */
internal class SessionCardLabel(
    private val label: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Size and weight are fixed here, so every card label looks the same whatever string is
        // passed.
        Text(text = label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
