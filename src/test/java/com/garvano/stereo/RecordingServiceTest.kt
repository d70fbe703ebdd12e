package com.garvano.stereo

import android.content.Intent
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import com.garvano.stereo.stubs.ArielCamera
import com.garvano.stereo.stubs.UsbBench
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/** RecordingService driving the stand-in Ariel camera, as the screen asks it. */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val cam = ArielCamera()
    private lateinit var svc: ServiceController<RecordingService>

    @Before fun setUp() {
        Rig.reset()
        svc = Rig.connect(cam)
    }

    @After fun tearDown() {
        UsbBench.unplug(cam)
        svc.destroy()
    }

    private fun alerts() = File(Rig.app.getExternalFilesDir(null), "logs/crash.log").readLines()
        .filter { "[alert]" in it }.map { it.substringAfter("[alert] ") }

    @Test fun recordsASessionWithEveryFileAndStampsMeta() {
        shadowOf(Rig.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(Rig.app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.02; longitude = 72.57; time = System.currentTimeMillis() })
        CaptureModeStore.save(Rig.app, CaptureMode.TEST)
        val session = Rig.record(svc, 2.5)

        val chunk = File(session, "chunk_000000")
        assertEquals(setOf("video.h265", "frames.idx", "imu.imu", "imu.raw", "frame_meta.csv", "stereo_calibration.bin",
            "calibration.json", "meta.json"), chunk.list()!!.toSet())
        val rows = File(chunk, "frames.idx").readLines().drop(1).map { it.split(',') }
        assertTrue(rows.size > 30)
        assertTrue("frame ids and trigger pts: ${rows.filter { it[6].toLong() <= 0 }}", rows.all { it[5].toLong() >= 0 && it[6].toLong() > 0 })
        val meta = JSONObject(File(chunk, "meta.json").readText())
        assertEquals(rows.size, meta.getInt("frames"))
        assertEquals("H265 1920x1080", meta.getString("video_format"))
        assertEquals("ARL0001", meta.getString("camera_serial"))
        assertEquals("1.4.2", meta.getString("camera_fw"))
        assertFalse(meta.getBoolean("imu_missing"))
        assertEquals(23.02, meta.getJSONObject("location").getDouble("lat"), 1e-9)
        assertFalse(Recordings.isActive(session))

        val row = Ledger.history(Rig.app).single()
        assertEquals(session.name, row.name)
        assertTrue(row.durationS >= 2)
        assertEquals(OperatorAlert.SAVED, Rig.lastAlert)
        assertTrue(RecorderState.qtHealth.value!!.passed)
    }

    @Test fun guardsRefuseAndStopRecordings() {
        Rig.free(Resources.START_MIN_FREE_MB - 1)
        Rig.ask(svc, RecordingService.ACTION_RECORD)
        Rig.await("storage refusal") { Rig.lastAlert == OperatorAlert.STORAGE_LOW }
        Rig.free(64_000)
        Rig.battery(Resources.START_MIN_BATTERY - 1)
        Rig.ask(svc, RecordingService.ACTION_RECORD)
        Rig.await("battery refusal") { Rig.lastAlert == OperatorAlert.BATTERY_LOW }
        assertTrue(Recordings.list(Rig.app).isEmpty())
        Rig.await("battery block") { RecorderState.snapshot().batteryBlock }

        Rig.battery(Resources.START_MIN_BATTERY - 1, charging = true)
        Rig.ask(svc, RecordingService.ACTION_RECORD)
        Rig.await("recording while charging") {
            RecorderState.snapshot().phase == RecorderState.Phase.RECORDING && Rig.lastAlert == OperatorAlert.RECORDING
        }
        shadowOf(Rig.app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(Resources.THERMAL_WARN)
        Rig.await("heat warning") { Rig.lastAlert == OperatorAlert.OVERHEATING }
        Rig.free(Resources.STOP_FREE_FLOOR_MB - 1)
        Rig.await("storage floor stop") {
            RecorderState.snapshot().phase == RecorderState.Phase.DEVICE_READY && Rig.lastAlert == OperatorAlert.STORAGE_FULL
        }

        Rig.free(64_000)
        shadowOf(Rig.app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(0)
        Rig.ask(svc, RecordingService.ACTION_RECORD)
        Rig.await("second recording") {
            RecorderState.snapshot().phase == RecorderState.Phase.RECORDING && Rig.lastAlert == OperatorAlert.RECORDING
        }
        Rig.battery(Resources.BATTERY_LOW - 1)
        Rig.passTime(2.5)
        Rig.battery(Resources.BATTERY_CRITICAL)
        Rig.await("battery stop") {
            RecorderState.snapshot().phase == RecorderState.Phase.DEVICE_READY && Rig.lastAlert == OperatorAlert.BATTERY_CRITICAL
        }
        assertEquals(listOf("OVERHEATING", "STORAGE_FULL", "RECORDING", "BATTERY_LOW", "BATTERY_CRITICAL"), alerts().takeLast(5))
        assertTrue(Recordings.list(Rig.app).none { Recordings.isActive(it.dir) })
    }

    @Test fun failedStartGoesIdleAndALaterStartRecords() {
        val root = Recordings.root(Rig.app).apply { deleteRecursively(); writeText("not a folder") }
        Rig.ask(svc, RecordingService.ACTION_RECORD)
        Rig.await("fatal stop") { Rig.lastAlert == OperatorAlert.FATAL_STOPPED }
        val st = RecorderState.snapshot()
        assertEquals(RecorderState.Phase.IDLE, st.phase)
        assertEquals("Ariel", st.deviceName)
        assertNotNull(st.lastError)
        root.delete()
        UsbBench.unplug(cam)
        Rig.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
        UsbBench.plugIn(cam)
        Rig.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
        Rig.await("camera ready") { RecorderState.snapshot().phase == RecorderState.Phase.DEVICE_READY }
        assertTrue(File(Rig.record(svc, 1.0), "chunk_000000/meta.json").exists())
    }

    @Test fun cableOutAndBackKeepsOneSession() {
        Rig.ask(svc, RecordingService.ACTION_RECORD)
        Rig.await("recording") { RecorderState.snapshot().phase == RecorderState.Phase.RECORDING }
        Rig.passTime(1.0)
        UsbBench.unplug(cam)
        Rig.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
        Rig.await("cable alert") { Rig.lastAlert == OperatorAlert.CABLE_DISCONNECTED }
        Rig.passTime(1.0)
        UsbBench.plugIn(cam)
        Rig.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
        Rig.await("camera back") { Rig.lastAlert == OperatorAlert.CABLE_RECONNECTED }
        val before = RecorderState.snapshot().framesWritten
        Rig.await("frames after reconnect") { RecorderState.snapshot().framesWritten > before + 10 }
        assertEquals(RecorderState.Phase.RECORDING, RecorderState.snapshot().phase)
        Rig.ask(svc, RecordingService.ACTION_STOP)
        Rig.await("saved") { Rig.lastAlert == OperatorAlert.SAVED }
        assertEquals(1, Recordings.list(Rig.app).size)
    }

    @Test fun cableNotBackStopsTheSession() {
        Rig.ask(svc, RecordingService.ACTION_RECORD)
        Rig.await("recording") { RecorderState.snapshot().phase == RecorderState.Phase.RECORDING }
        UsbBench.unplug(cam)
        Rig.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
        Rig.await("cable alert") { Rig.lastAlert == OperatorAlert.CABLE_DISCONNECTED }
        org.robolectric.shadows.ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS)
        Rig.await("fatal stop") { RecorderState.snapshot().phase == RecorderState.Phase.IDLE }
        assertEquals(OperatorAlert.FATAL_STOPPED, Rig.lastAlert)
        assertNotNull(File(Recordings.list(Rig.app).single().dir, "chunk_000000/meta.json").takeIf { it.exists() })
    }

    @Test fun settingsReachTheCamera() {
        Rig.ask(svc, RecordingService.ACTION_PU_CONTROL) {
            putExtra(RecordingService.EXTRA_SELECTOR, 0x02); putExtra(RecordingService.EXTRA_VALUE, -20)
        }
        Rig.ask(svc, RecordingService.ACTION_GAIN) { putExtra(RecordingService.EXTRA_VALUE, 3072) }
        Rig.ask(svc, RecordingService.ACTION_PROFILE) { putExtra(RecordingService.EXTRA_PROFILE, "indoor") }
        Rig.await("settings") { cam.gain == 3072 && cam.exposureNs == CaptureProfile.INDOOR.exposureNs }
        assertEquals(-20, cam.pu[0x02]!!.cur)
        assertEquals(CameraControl.DEFAULT_SHARPNESS, cam.pu[0x08]!!.cur)
        val st = RecorderState.snapshot()
        assertEquals(-20, st.puControls.first { it.name == "Brightness" }.cur)
        assertEquals(3072, st.gainSysGain)
        assertEquals("indoor", st.profileId)
        assertEquals(OperatorAlert.PROFILE_APPLYING, Rig.lastAlert)
    }
}
