package com.garvano.stereo

import android.app.Application
import android.os.Build
import android.provider.Settings
import io.sentry.android.core.SentryAndroid

/**
 * Installs [CrashLog] as the very first thing at process start.
 *
 * Also initialises Sentry here when a DSN is configured; see the tag scheme
 * below.
 */
class StereoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // CrashLog FIRST, unconditionally and outside the guard, so a Sentry
        // init failure can never disable on-device crash capture.
        CrashLog.install(this)
        // Sentry next, isolated: if SDK init throws we just lose remote
        // telemetry for this launch and still reach the R2 enqueue below.
        try {
            initSentry()
        } catch (t: Throwable) {
            CrashLog.writeException(this, "initSentry", t)
        }
        // Re-seed any pending uploads.
        try {
            // Each startup step has its own try, so one failure never skips the steps after it.
            R2Uploader.enqueueAll(this)
        } catch (t: Throwable) {
            CrashLog.writeException(this, "r2.enqueueAll", t)
        }
        // Schedule the periodic upload sweep.
        try {
            // This runs even when enqueueAll above threw.
            UploadJobService.scheduleSweep(this)
        } catch (t: Throwable) {
            CrashLog.writeException(this, "r2.sweep", t)
        }
    }

    /** Stable per-device id (ANDROID_ID), or "unknown". */
    private fun deviceId(): String {
        // Both a thrown lookup and a null ANDROID_ID end up as "unknown".
        return runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: "unknown"
    }

    private fun initSentry() {
        val dsn = System.getProperty("sentry.dsn", "https://SENTRY_PUBLIC_KEY@o0.ingest.sentry.io/0")
        if (dsn.isBlank()) {
            // DSN not configured → fail-safe no-op (crashes still land in
            // CrashLog).
            CrashLog.line("sentry", "DSN blank — remote telemetry disabled (on-device log only)")
            return
        }
        SentryAndroid.init(this) { o ->
            o.dsn = dsn
            o.release = "com.garvano.stereo@0.2.7"
            o.isAttachStacktrace = true
            // Sentry sends only explicit captures: no automatic session tracking and no
            // performance traces.
            o.isEnableAutoSessionTracking = false
            o.tracesSampleRate = 0.0
        }
        // Identity + sharding tags.
        val dev = deviceId()
        // Identity tags are applied only after a successful init. A blank DSN returns earlier, so
        // no tags are set.
        Telemetry.setDeviceUser(dev)
        Telemetry.setTag("device_id", dev)
        Telemetry.setTag("flavor", "yctcInternal")
        Telemetry.setTag("tenant", "internal")
        Telemetry.setTag("bucket", "stereo")
        Telemetry.setTag("device_name", "Ariel")
        Telemetry.setTag("device_model", Build.MODEL)
        Telemetry.setTag("android", Build.VERSION.RELEASE)
        CrashLog.line("sentry", "initialised — device_id=$dev flavor=yctcInternal")
    }
}
