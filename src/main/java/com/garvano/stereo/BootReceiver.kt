/*
 * Handles boot-complete, quick-boot power-on and own-package-replaced broadcasts by rescheduling
 * the upload job and its sweep through UploadJobService, but only when R2Uploader reports it is
 * configured. Before scheduling it logs the action and the pending state to CrashLog and
 * Telemetry, and any throwable is written to CrashLog rather than escaping onReceive.
 */
package com.garvano.stereo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-arms the upload JobService family after device reboot or APK update.
 */
class BootReceiver : BroadcastReceiver() {
    private companion object {
        const val TAG = "BootReceiver"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                // Re-arm the upload jobs only if R2 is configured.
                if (!R2Uploader.isConfigured()) return
                try {
                    val pending = R2Uploader.hasPending(ctx)
                    CrashLog.line(TAG, "${intent.action} — pending=$pending, re-arming upload jobs")
                    Telemetry.info(
                        "upload.rearm",
                        mapOf("trigger" to (intent.action ?: ""), "pending" to pending),
                    )
                    // Schedule runs before scheduleSweep, so if schedule throws, the sweep is not
                    // armed and the error goes to the catch below.
                    UploadJobService.schedule(ctx)
                    UploadJobService.scheduleSweep(ctx)
                } catch (t: Throwable) {
                    CrashLog.writeException(ctx, "upload.rearm", t)
                }
            }
        }
    }
}
