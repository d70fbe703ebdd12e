/*
 * Runs a single USB camera and one recording session at a time. Requests from intents, and USB
 * broadcasts, all run in order on the one "recorder" worker thread. A one-second tick on the main
 * looper publishes counters and stops the session when storage or battery guards trip. An Ariel
 * device is opened with a raw connection, calibration, PU controls, an IMU reader and a bulk video
 * stream written through ChunkWriter. Any other video device opens as Nori, whose MJPEG frames go
 * to NoriMjpegSink. When the cable drops mid-session, the session is kept open for a grace period
 * so a reconnect can carry on writing it.
 */
package com.garvano.stereo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.File
import java.util.Date
import java.util.concurrent.Executors

/**
 * Joins the camera, IMU bridge, writers and guards. Every request (record, stop, settings, USB
 * attach) arrives as an intent and runs on one worker thread, in order.
 */
class RecordingService : Service() {
    companion object {
        const val ACTION_RECORD = "com.garvano.stereo.RECORD"
        const val ACTION_STOP = "com.garvano.stereo.STOP"
        const val ACTION_PROFILE = "com.garvano.stereo.PROFILE"
        const val ACTION_GAIN = "com.garvano.stereo.GAIN"
        const val ACTION_PU_CONTROL = "com.garvano.stereo.PU_CONTROL"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_SELECTOR = "selector"
        const val EXTRA_VALUE = "value"
        private const val ACTION_USB_PERMISSION = "com.garvano.stereo.USB_PERMISSION"
        private const val TAG = "RecordingService"
        /**
         * CABLE_GRACE_MS is how long, in milliseconds, a session waits after a mid-recording
         * detach before it is stopped.
         */
        private const val CABLE_GRACE_MS = 30_000L
        private const val TICK_MS = 1_000L
        private const val CHANNEL = "recording"
        private const val NOTIFICATION_ID = 1

        fun send(ctx: Context, action: String, extras: Intent.() -> Unit = {}) {
            // Every control reaches the service this way, and onStartCommand moves the work onto
            // the worker.
            ctx.startService(Intent(ctx, RecordingService::class.java).setAction(action).apply(extras))
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread makes the requests run one after another, so the device and session fields
     * are not reached by two requests at once.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "recorder").apply { isDaemon = true } }
    private val usb by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }

    // The camera in use: Ariel (H.265 + IMU bridge) or Nori (MJPEG).
    private var device: UsbDevice? = null
    private var conn: UsbDeviceConnection? = null
    private var video: UsbVideo? = null
    private var imu: ImuReader? = null
    @Volatile private var preview: HevcPreview? = null
    private var nori: NoriUvcCamera? = null
    private var calibration: ByteArray? = null
    private var fw: YctcBridge.FwVersion? = null
    private val triggers = FrameTriggerIndex()

    // The session being recorded.
    private var session: File? = null
    @Volatile private var writer: ChunkWriter? = null
    @Volatile private var noriSink: NoriMjpegSink? = null
    @Volatile private var stopping = false
    private var sessionStartRealtimeMs = 0L
    private var captureMode = CaptureMode.STANDARD
    @Volatile private var cableLost = false
    private var warnedBattery = false
    private var warnedHeat = false

    /**
     * ImuSampleCountUpdate reads this count; it is zero when no IMU reader is running.
     */
    val imuSamples: Long get() = imu?.samples ?: 0L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val dev = usbDevice(intent) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> worker.execute { connect(dev) }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> worker.execute { detached(dev) }
                // The permission result goes back to connect. If permission is refused, only an
                // error message is set.
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) worker.execute { connect(dev) }
                    else RecorderState.update(ErrorMessageUpdate("USB permission denied"))
            }
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            onTick()
            // The tick posts itself again after each run, so it repeats until onDestroy removes
            // it.
            main.postDelayed(this, TICK_MS)
        }
    }

    private val giveUpOnCable = Runnable {
        worker.execute {
            // The flag is checked again on the worker, because a reconnect may have cleared it
            // after this task was posted.
            if (!cableLost) return@execute
            cableLost = false
            stopRecording(OperatorAlert.FATAL_STOPPED)
            closeCamera()
            RecorderState.update(DeviceDetachedUpdate)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        Geo.startUpdates(this)
        main.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart passes a null intent. The empty Intent has no action, so it falls
        // through to connectFirst.
        val i = intent ?: Intent()
        worker.execute {
            try {
                when (i.action) {
                    ACTION_RECORD -> startRecording()
                    ACTION_STOP -> stopRecording(null)
                    ACTION_PROFILE -> applyProfile(CaptureProfile.fromId(i.getStringExtra(EXTRA_PROFILE)))
                    ACTION_GAIN -> setGain(i.getIntExtra(EXTRA_VALUE, YctcBridge.GAIN_UNITY))
                    ACTION_PU_CONTROL -> setPuControl(i.getIntExtra(EXTRA_SELECTOR, -1), i.getIntExtra(EXTRA_VALUE, 0))
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> usbDevice(i)?.let { connect(it) }
                    else -> connectFirst()
                }
            } catch (t: Throwable) {
                // A failing request is logged against its action, and the worker keeps running for
                // later requests.
                CrashLog.writeException(this, "service.${i.action}", t)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        main.removeCallbacks(giveUpOnCable)
        runCatching { unregisterReceiver(receiver) }
        Geo.stopUpdates(this)
        worker.execute {
            // These are queued before shutdown(), which still runs tasks already queued, so the
            // session is closed before the thread ends.
            stopRecording(null)
            closeCamera()
        }
        worker.shutdown()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun usbDevice(i: Intent): UsbDevice? = i.getParcelableExtra(UsbManager.EXTRA_DEVICE)

    private fun isVideoDevice(d: UsbDevice) =
        (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    /** Ariel streams over a bulk IN endpoint on its VideoStreaming interface; Nori does not. */
    private fun isAriel(d: UsbDevice) = (0 until d.interfaceCount).map { d.getInterface(it) }
        .filter { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO && it.interfaceSubclass == 2 }
        .any { vs -> (0 until vs.endpointCount).map { vs.getEndpoint(it) }
            .any { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN } }

    private fun connectFirst() {
        if (device != null) return
        // Picks the first video-class device in the system list. If there is none, the operator is
        // asked to connect a camera.
        val dev = usb.deviceList.values.firstOrNull { isVideoDevice(it) }
        if (dev == null) OperatorAlerts.raise(OperatorAlert.CONNECT_CAMERA) else connect(dev)
    }

    private fun connect(dev: UsbDevice) {
        // A second camera is ignored while one is open.
        if (!isVideoDevice(dev) || device != null) return
        if (!usb.hasPermission(dev)) {
            // The broadcast is limited to this package and made mutable, so the system can add the
            // device and the granted flag that the receiver reads.
            val pi = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE)
            usb.requestPermission(dev, pi)
            return
        }
        // device is set before opening. openAriel clears it again if the open fails.
        device = dev
        if (isAriel(dev)) openAriel(dev) else openNori(dev)
    }

    private fun openAriel(dev: UsbDevice) {
        val c = usb.openDevice(dev) ?: run {
            device = null
            RecorderState.update(ErrorMessageUpdate("cannot open ${dev.deviceName}"))
            return
        }
        conn = c
        calibration = CalibrationReader.read(c, dev)
        // Calibration, sharpness and the PU controls all go through the control connection before
        // streaming starts, and the IMU is started before video.
        CameraControl.applySharpness(c, dev)
        RecorderState.update(SetPuControlsUpdate(UvcPuControls.enumerate(c, dev).map {
            RecorderState.PuCtl(it.selector, it.name, it.len, it.min, it.max, it.cur)
        }))
        startImu()
        val v = UsbVideo(c, dev, ::onCameraState) { au, wallNs, pts, hasPts ->
            writer?.writeFrame(au, wallNs, pts, hasPts)
            showPreview(au, wallNs)
        }
        video = v
        v.start()
    }

    private fun openNori(dev: UsbDevice) {
        // Nori state callbacks move onto the worker. Frames go to the sink only while recording.
        nori = NoriUvcCamera(this, dev, 1920, 1080, { ok, detail -> worker.execute { onNoriState(ok, detail) } },
            { frame, hostNs -> noriSink?.writeFrame(frame, hostNs) }, PreviewSurfaceProvider).also { it.start() }
    }

    private fun onCameraState(ok: Boolean, detail: String) {
        if (!ok) { RecorderState.update(ErrorMessageUpdate(detail)); return }
        // After a reconnect in the grace period, the state is left as it is, so the recording
        // phase and the session carry on.
        if (!cameraBack()) {
            RecorderState.update(DeviceReadyUpdate(detail))
            OperatorAlerts.raise(OperatorAlert.DEVICE_CONNECTED)
        }
    }

    private fun onNoriState(ok: Boolean, detail: String) {
        if (!ok) { RecorderState.update(NoriErrorUpdate(detail)); return }
        if (!cameraBack()) {
            RecorderState.update(NoriDeviceReadyUpdate(detail))
            OperatorAlerts.raise(OperatorAlert.DEVICE_CONNECTED)
        }
    }

    /** True when this is the camera coming back mid-recording; the session writes on. */
    private fun cameraBack(): Boolean {
        if (!cableLost) return false
        cableLost = false
        // Cancels the pending give-up, so the session is not stopped once the grace period ends.
        main.removeCallbacks(giveUpOnCable)
        OperatorAlerts.raise(OperatorAlert.CABLE_RECONNECTED)
        return true
    }

    private fun showPreview(au: ByteArray, hostNs: Long) {
        val surface = RecorderState.previewSurface
        var p = preview
        // The decoder is rebuilt whenever the preview surface changes, including to or from null.
        // A null surface leaves no preview.
        if (p?.surface != surface) {
            p?.stop()
            val v = video ?: return
            p = surface?.let { HevcPreview(it, v.chosenWidth, v.chosenHeight, this).apply { start() } }
            preview = p
        }
        p?.feed(au, hostNs)
    }

    private fun startImu() {
        val c = conn ?: return
        val d = device ?: return
        imu?.stop()
        // The reader takes the current exposure when it is built. That is why applyProfile
        // restarts it.
        val r = ImuReader(c, d, RecorderState.snapshot().exposureNs,
            onRaw = { buf, n -> writer?.writeImuRaw(buf, n) },
            onSample = { writer?.writeImuSample(it) },
            onFrameMeta = { fm, hostNs ->
                for (s in fm.samples) triggers.put(s.frameId, s.framePtsUs)
                writer?.writeFrameMeta(fm, hostNs)
            },
            onFwVersion = { fw = it })
        // A start that returns false or throws leaves the IMU null, and recording carries on
        // without it.
        imu = if (runCatching { r.start() }.getOrDefault(false)) r else null
    }

    private fun closeCamera() {
        video?.stop(); video = null
        imu?.stop(); imu = null
        preview?.stop(); preview = null
        runCatching { conn?.close() }; conn = null
        nori?.stop(); nori = null
        // Clearing device is what lets connect accept the next attach.
        device = null
    }

    private fun detached(dev: UsbDevice) {
        // Detaches of other devices are ignored.
        if (dev.deviceName != device?.deviceName) return
        closeCamera()
        if (session != null) {
            // The writer and session are left open. The tick skips its guards while cableLost is
            // set, and giveUpOnCable ends the session after the grace period.
            cableLost = true
            OperatorAlerts.raise(OperatorAlert.CABLE_DISCONNECTED)
            main.postDelayed(giveUpOnCable, CABLE_GRACE_MS)
        } else {
            RecorderState.update(DeviceDetachedUpdate)
            OperatorAlerts.raise(OperatorAlert.DEVICE_DISCONNECTED)
        }
    }

    private fun startRecording() {
        // This repeats the UI's readiness check and also stops a second start during a session.
        if (session != null || !RecorderState.snapshot().readyToRecord) return
        if (Resources.freeMb(this) < Resources.START_MIN_FREE_MB) {
            OperatorAlerts.raise(OperatorAlert.STORAGE_LOW); return
        }
        if (Resources.batteryPct(this) < Resources.START_MIN_BATTERY && !Resources.isCharging(this)) {
            OperatorAlerts.raise(OperatorAlert.BATTERY_LOW); return
        }
        try {
            val now = Date()
            val s = Recordings.newSession(this, now)
            // The active mark makes Sync all skip this folder until clearActive.
            Recordings.markActive(s)
            session = s
            sessionStartRealtimeMs = SystemClock.elapsedRealtime()
            // The capture mode is frozen for the whole session, and onChunkClosed reads it.
            captureMode = CaptureModeStore.load(this)
            warnedBattery = false; warnedHeat = false; stopping = false
            if (nori != null) {
                // A Nori session writes only chunk 0.
                noriSink = NoriMjpegSink(Recordings.chunkDir(s, 0))
                RecorderState.update(NoriRecordingStartUpdate(s))
            } else {
                writer = ChunkWriter(s, calibration, now.time, SystemClock.elapsedRealtimeNanos(), triggers,
                    ::onChunkClosed).also { it.start() }
                RecorderState.update(RecordingStartUpdate(s))
            }
            SessionMeta.beginSentrySession(this, s.name)
            Ledger.note(this, s.name, Ledger.Status.ON_DEVICE)
            OperatorAlerts.raise(OperatorAlert.RECORDING)
            startForegroundNotification()
        } catch (t: Throwable) {
            CrashLog.writeException(this, "record.start", t)
            // Undoes every field set before the failure, so the next start is not blocked by a
            // leftover session.
            session?.let { Recordings.clearActive(it) }
            session = null; writer = null; noriSink = null
            RecorderState.update(FailSnapshotUpdate(t.message ?: t.toString()))
            RecorderState.update(ResetToIdle)
            OperatorAlerts.raise(OperatorAlert.FATAL_STOPPED)
        }
    }

    /** Ends the session; [alert] replaces SAVED for the guards that stop a recording. */
    private fun stopRecording(alert: OperatorAlert?) {
        val s = session ?: return
        val w = writer
        val sink = noriSink
        val imuTotal: Long
        if (sink != null) {
            // Nori has no IMU, so its meta is always written with imuMissing true and the IMU
            // total is zero.
            RecorderState.update(NoriStoppingUpdate)
            sink.close()
            RecorderState.update(NoriSinkCountsUpdate(sink))
            writeMeta(File(s, "chunk_000000"), JSONObject()
                .put("frames", sink.framesWritten).put("video_bytes", sink.bytesWritten)
                .put("video_format", RecorderState.snapshot().videoFormat), s, imuMissing = true)
            imuTotal = 0L
        } else {
            RecorderState.update(StoppingUpdate)
            w?.close()
            w?.let { RecorderState.update(ChunkWriterCountsUpdate(it)) }
            imuTotal = w?.imuSamples ?: 0L
        }
        // Cleared before the Ledger and upload steps, so the tick stops treating the service as
        // recording.
        writer = null; noriSink = null; session = null; stopping = false
        Recordings.clearActive(s)
        // Whole seconds: 125,400 ms since the start gives 125.
        val durationS = ((SystemClock.elapsedRealtime() - sessionStartRealtimeMs) / 1000).toInt()
        Ledger.note(this, s.name, Ledger.Status.ON_DEVICE, Recordings.dirSize(s), durationS)
        // enqueueSession does nothing unless the uploader is configured. Otherwise it overwrites
        // the ON_DEVICE status with UPLOADING.
        R2Uploader.enqueueSession(this, s)
        RecorderState.update(if (sink != null) NoriDeviceReadyStopUpdate else DeviceReadyStopUpdate)
        // An alert passed in from a guard wins. Otherwise an Ariel session with no IMU samples is
        // saved with an issue, and a Nori session is always SAVED.
        OperatorAlerts.raise(alert ?: if (sink == null && imuTotal == 0L) OperatorAlert.SAVED_WITH_ISSUE else OperatorAlert.SAVED)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun onChunkClosed(dir: File, st: ChunkWriter.ChunkStats) {
        val meta = JSONObject()
        listOf(
            "index" to st.index, "final" to st.final, "frame_base" to st.frameBase, "imu_base" to st.imuBase,
            "frames" to st.frames, "frames_dropped_pre_key" to st.framesDroppedPreKey,
            "pts_rejected" to st.ptsRejected, "session_pts_rejected" to st.sessionPtsRejected,
            "video_bytes" to st.videoBytes, "imu_samples" to st.imuSamples,
            "frames_with_frame_id" to st.framesWithFrameId, "frames_with_trigger" to st.framesWithTrigger,
            "stereo_frame_id_mismatches" to st.stereoFrameIdMismatches, "frame_meta_rows" to st.frameMetaRows,
            "start_wall_ms" to st.startWallMs, "start_elapsed_ns" to st.startElapsedNs,
            "stop_elapsed_ns" to st.stopElapsedNs, "first_pts_raw" to st.firstPtsRaw, "last_pts_raw" to st.lastPtsRaw,
            "opened_on_keyframe" to st.openedOnKeyframe, "session_frames" to st.sessionFrames,
            "session_video_bytes" to st.sessionVideoBytes, "session_imu_samples" to st.sessionImuSamples,
        ).forEach { meta.put(it.first, it.second) }
        val snap = RecorderState.snapshot()
        meta.put("profile", snap.profileId).put("exposure_ns", snap.exposureNs).put("gain_sys_gain", snap.gainSysGain)
            .put("video_format", snap.videoFormat)
        // The parent of the chunk folder is the session folder, whose name is stamped into the
        // meta.
        writeMeta(dir, meta, dir.parentFile!!, imuMissing = st.imuSamples == 0L)
        // QT results are published only for sessions started in test mode.
        if (captureMode.isTest) RecorderState.setQtHealth(QtPipeline.evaluate(dir, st))
    }

    private fun writeMeta(dir: File, meta: JSONObject, session: File, imuMissing: Boolean) {
        val serial = runCatching { device?.serialNumber }.getOrNull()
        SessionMeta.stamp(meta, this, session.name, serial, fw?.code, imuMissing, interrupted = false)
        File(dir, "meta.json").writeText(meta.toString(2))
    }

    private fun onTick() {
        writer?.let { RecorderState.update(ChunkWriterCountsUpdate(it)) }
        noriSink?.let { RecorderState.update(NoriSinkCountsUpdate(it)) }
        RecorderState.update(ImuSampleCountUpdate(this))
        val free = Resources.freeMb(this)
        val battery = Resources.batteryPct(this)
        val charging = Resources.isCharging(this)
        val recording = writer != null || noriSink != null
        RecorderState.update(ResourceTickUpdate(free, battery, charging, recording))
        // Guards act only while recording. They skip a stop that is already queued and the cable
        // grace period.
        if (!recording || stopping || cableLost) return
        when {
            // Storage is checked first, so when both limits trip at once the stop reports
            // STORAGE_FULL.
            free < Resources.STOP_FREE_FLOOR_MB -> guardStop(OperatorAlert.STORAGE_FULL)
            battery <= Resources.BATTERY_CRITICAL && !charging -> guardStop(OperatorAlert.BATTERY_CRITICAL)
            else -> {
                // Each warning fires once per session, because startRecording resets both flags.
                if (battery < Resources.BATTERY_LOW && !charging && !warnedBattery) {
                    warnedBattery = true
                    OperatorAlerts.raise(OperatorAlert.BATTERY_LOW)
                }
                if (Resources.thermalStatus(this) >= Resources.THERMAL_WARN && !warnedHeat) {
                    warnedHeat = true
                    OperatorAlerts.raise(OperatorAlert.OVERHEATING)
                }
            }
        }
    }

    private fun guardStop(alert: OperatorAlert) {
        // The flag is set on the tick thread right away, so the next tick cannot queue a second
        // stop before the worker runs this one.
        stopping = true
        worker.execute { stopRecording(alert) }
    }

    private fun applyProfile(p: CaptureProfile) {
        RecorderState.update(SetProfileUpdate(p))
        RecorderState.update(SetExposureUpdate(p.exposureNs))
        // During a session only the stored profile and exposure change. The IMU reader is
        // restarted with the new exposure only when idle.
        if (session == null) {
            OperatorAlerts.raise(OperatorAlert.PROFILE_APPLYING)
            if (conn != null) startImu()
        }
    }

    private fun setGain(v: Int) {
        imu?.setGain(v)
        RecorderState.update(SetGainUpdate(v))
    }

    private fun setPuControl(selector: Int, v: Int) {
        val c = conn ?: return
        val d = device ?: return
        // The control's byte length comes from the enumerated list. An unknown selector does
        // nothing.
        val ctl = RecorderState.snapshot().puControls.firstOrNull { it.selector == selector } ?: return
        // The state is updated only when the device accepted the value.
        if (UvcPuControls.setControl(c, d, selector, ctl.len, v) >= 0) RecorderState.update(SetPuControlUpdate(selector, v))
    }

    private fun startForegroundNotification() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_recording)
            .setContentTitle("Ariel")
            .setContentText("Recording ${session?.name ?: ""}")
            .setOngoing(true)
            .build()
        // From API 29 onward, the foreground start declares the connected-device type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTIFICATION_ID, n)
    }
}
