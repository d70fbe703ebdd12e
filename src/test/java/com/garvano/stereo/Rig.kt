package com.garvano.stereo

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import com.garvano.stereo.stubs.SimulatedCamera
import com.garvano.stereo.stubs.UsbBench
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.TimeUnit

/** The phone's side in tests: storage, battery, the service as Android starts it, and time passing. */
object Rig {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset() {
        RecorderState.set(RecorderState.Snapshot())
        RecorderState.setQtHealth(null)
        listOf("endpoint", "bucket", "accessKeyId", "secretAccessKey").forEach { System.clearProperty("r2.$it") }
        // An earlier test's network callback is registered with that test's app, not this one.
        R2Uploader::class.java.getDeclaredField("networkCallback").apply { isAccessible = true }.set(null, null)
        free(64_000)
        battery(80)
    }

    fun configureR2(endpoint: String) {
        System.setProperty("r2.endpoint", endpoint)
        System.setProperty("r2.bucket", "stereo")
        System.setProperty("r2.accessKeyId", "test-key")
        System.setProperty("r2.secretAccessKey", "test-secret")
    }

    fun free(mb: Long) = (mb * 256).toInt().let { ShadowStatFs.registerStats("/", it, it, it) }

    fun battery(pct: Int, charging: Boolean = false) {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
            if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    /** Plugs [cam] in and starts the service as the screen does; returns once the camera is ready. */
    fun connect(cam: SimulatedCamera): ServiceController<RecordingService> {
        UsbBench.plugIn(cam)
        val svc = Robolectric.buildService(RecordingService::class.java).create()
        svc.get().onStartCommand(Intent(), 0, 1)
        await("camera ready") { RecorderState.snapshot().phase == RecorderState.Phase.DEVICE_READY }
        return svc
    }

    fun ask(svc: ServiceController<RecordingService>, action: String, extras: Intent.() -> Unit = {}) {
        svc.get().onStartCommand(Intent(action).apply(extras), 0, 2)
    }

    fun record(svc: ServiceController<RecordingService>, seconds: Double): File {
        ask(svc, RecordingService.ACTION_RECORD)
        await("recording") { RecorderState.snapshot().phase == RecorderState.Phase.RECORDING }
        passTime(seconds)
        ask(svc, RecordingService.ACTION_STOP)
        await("saved") { lastAlert == OperatorAlert.SAVED || lastAlert == OperatorAlert.SAVED_WITH_ISSUE }
        return Recordings.list(app).first().dir
    }

    fun passTime(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < until) step()
    }

    fun await(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what: ${RecorderState.snapshot()}")
            step()
        }
    }

    private fun step() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }

    val lastAlert: OperatorAlert? get() = RecorderState.snapshot().alert
}
