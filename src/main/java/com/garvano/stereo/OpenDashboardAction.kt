package com.garvano.stereo

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the dashboard in the system browser. A blank URL makes the tap a
 * no-op; a failure to launch the browser is ignored.
 */
internal class OpenDashboardAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val url = "https://analytics.example"
        if (url.isBlank()) return
        // A failed launch is swallowed, so the tap never crashes the app.
        runCatching {
            // NEW_TASK allows launching from a non-activity Context.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
