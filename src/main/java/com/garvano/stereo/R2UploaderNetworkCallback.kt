/*
 * Listens for network changes and asks R2Uploader to resume pending uploads when a network becomes
 * available or reports validated internet. For one network, resume can be called several times,
 * once from onAvailable and again on each capability change that carries VALIDATED.
 */
package com.garvano.stereo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class R2UploaderNetworkCallback(private val ctx: Context) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        CrashLog.line("R2Uploader", "validated internet available — resuming pending uploads")
        R2Uploader.resumeFromNetwork(ctx)
    }
    // Also resume once the network reports VALIDATED. Both just call the same resume.
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) R2Uploader.resumeFromNetwork(ctx)
    }
}
