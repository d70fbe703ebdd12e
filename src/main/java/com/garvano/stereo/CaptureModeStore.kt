/*
 * Stores the chosen CaptureMode by its enum name in private SharedPreferences; load returns
 * STANDARD when nothing is stored.
 */
package com.garvano.stereo

import android.content.Context

/** Persists the selected capture mode across launches. */
object CaptureModeStore {
    private const val PREFS = "capture_mode"
    private const val KEY = "mode"

    /**
     * runCatching turns a stored name that matches no constant, which makes valueOf throw, into
     * STANDARD.
     */
    fun load(ctx: Context): CaptureMode = runCatching {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        CaptureMode.valueOf(p.getString(KEY, CaptureMode.STANDARD.name) ?: CaptureMode.STANDARD.name)
    }.getOrDefault(CaptureMode.STANDARD)

    fun save(ctx: Context, mode: CaptureMode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.name).apply()
    }
}
