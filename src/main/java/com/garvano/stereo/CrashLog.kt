package com.garvano.stereo

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local crash logger — lines go to logcat and to an append-only file:
 *   <external-files>/logs/crash.log   (falls back to <files>/crash.log)
 *
 * A global UncaughtExceptionHandler is installed so that uncaught crashes are
 * written to the file, then passed on to the previous handler.
 */
object CrashLog {
    private const val TAG = "Stereo"
    @Volatile private var logFile: File? = null
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun install(ctx: Context) {
        logFile = runCatching {
            // Any failure while building the external path falls back to internal storage.
            val dir = File(ctx.getExternalFilesDir(null)!!, "logs").apply { mkdirs() }
            File(dir, "crash.log")
        }.getOrElse { File(ctx.filesDir, "crash.log") }
        write("===== launch Ariel v0.2.7 =====")

        // The previous handler is kept so the normal crash handling still runs after the file line
        // is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { write("[UNCAUGHT thread=${t.name}] ${Log.getStackTraceString(e)}") }
            prev?.uncaughtException(t, e)            // chain to the previous handler
        }
    }

    /** Info / status line — logcat line + file line + breadcrumb. */
    fun line(tag: String, msg: String) {
        Log.i(TAG, "[$tag] $msg")
        write("[$tag] $msg")
        Telemetry.breadcrumb("[$tag] $msg")
    }

    /** Caught exception (still logged, app keeps running) — also reported to Telemetry. */
    fun writeException(where: String, e: Throwable) {
        Log.e(TAG, "[$where] $e", e)
        write("[$where] ${Log.getStackTraceString(e)}")
        Telemetry.exception(where, e)
    }

    // Convenience for call-sites that hold a Context; installs the logger if needed.
    fun line(ctx: Context, tag: String, msg: String) { if (logFile == null) install(ctx); line(tag, msg) }
    fun writeException(ctx: Context, where: String, e: Throwable) {
        if (logFile == null) install(ctx); writeException(where, e)
    }

    // Synchronized: the shared formatter is not thread-safe.
    @Synchronized private fun write(msg: String) {
        // File errors are swallowed. With no logFile nothing is written to the file, but logcat
        // still gets the line.
        runCatching { logFile?.appendText("${stamp.format(Date())} $msg\n") }
    }
}
