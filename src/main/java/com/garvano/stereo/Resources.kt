package com.garvano.stereo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs

/** Device health and capacity readings. */
object Resources {
    // Pre-flight minimums.
    const val START_MIN_FREE_MB = 2048L
    const val START_MIN_BATTERY = 20
    // Mid-record free-space floor.
    const val STOP_FREE_FLOOR_MB = 300L
    // Battery warning bands.
    const val BATTERY_LOW = 20
    const val BATTERY_CRITICAL = 8
    // PowerManager thermal status at which to warn (3 = SEVERE).
    const val THERMAL_WARN = 3

    /** Free bytes on the private-recordings volume (falls back to filesDir). MAX if unreadable. */
    fun freeBytes(ctx: Context): Long = try {
        // StatFs throws on an unusable path, so the internal dir is tried next, and then MAX,
        // which lets free-space checks pass.
        StatFs(Recordings.root(ctx).absolutePath).availableBytes
    } catch (_: Throwable) {
        try { StatFs(ctx.filesDir.absolutePath).availableBytes } catch (_: Throwable) { Long.MAX_VALUE }
    }

    /**
     * Integer division truncates, e.g. 2147483648 bytes gives 2048 MB, exactly START_MIN_FREE_MB.
     */
    fun freeMb(ctx: Context): Long = freeBytes(ctx) / (1024 * 1024)

    /** Battery percent 0..100, or 100 when unreadable. */
    fun batteryPct(ctx: Context): Int = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val v = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        // A missing property (-1) or an out-of-range value reads as 100, so battery checks do not
        // block.
        if (v in 0..100) v else 100
    } catch (_: Throwable) { 100 }

    /** True when charging or full; false when unreadable. */
    fun isCharging(ctx: Context): Boolean = try {
        // A null receiver only returns the sticky battery intent, so nothing stays registered.
        val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val st = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL
    } catch (_: Throwable) { false }

    /** PowerManager thermal status (API 29+), or -1 unknown/unsupported. 0 NONE … 6 SHUTDOWN. */
    fun thermalStatus(ctx: Context): Int = try {
        // currentThermalStatus exists only from API 29, so older devices report -1.
        if (Build.VERSION.SDK_INT >= 29) (ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.currentThermalStatus ?: -1 else -1
    } catch (_: Throwable) { -1 }
}
