/*
 * Supplies the newest known device location to callers holding fine or coarse location permission.
 * current compares the last known fixes from the GPS and network providers with a fix cached by
 * the listener, and returns whichever has the latest time. startUpdates registers one shared
 * listener that keeps that cache at the newest fix, and stopUpdates unregisters it. cached only
 * fills after startUpdates, and a second startUpdates call does nothing until stopUpdates clears
 * the listener.
 */
package com.garvano.stereo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.content.ContextCompat

object Geo {
    private const val TAG = "Geo"
    @Volatile private var cached: Location? = null
    private var listener: LocationListener? = null

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun current(ctx: Context): Location? {
        if (!hasPermission(ctx)) return null
        // Without a LocationManager, the cached fix is returned unchanged.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return cached
        var best = cached
        try {
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (!lm.allProviders.contains(p)) continue
                val l = lm.getLastKnownLocation(p) ?: continue
                if (best == null || l.time > best.time) best = l
            }
        } catch (_: Throwable) {}
        return best
    }

    @SuppressLint("MissingPermission")
    fun startUpdates(ctx: Context) {
        if (!hasPermission(ctx) || listener != null) return
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val l = LocationListener { loc ->
            val last = cached
            // Equal timestamps also replace the cache, so the later callback wins.
            if (last == null || loc.time >= last.time) cached = loc
        }
        listener = l
        try {
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (!lm.allProviders.contains(p)) continue
                // Each available provider reports at most every 5000 ms and only after 5 m of
                // movement.
                lm.requestLocationUpdates(p, 5_000L, 5f, l)
            }
        } catch (_: Throwable) {}
    }

    fun stopUpdates(ctx: Context) {
        val l = listener ?: return
        // Cleared before removal, so a later startUpdates can register again even if removeUpdates
        // throws.
        listener = null
        try {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            lm?.removeUpdates(l)
        } catch (_: Throwable) {}
    }
}
