/*
 * Runs the app's single screen and keeps it wired to the background RecordingService. onCreate
 * starts that service, passes USB-attach intents on to it, and runs session recovery on a side
 * thread before the first history load. The Compose screen reads RecorderState's state and QT
 * flows for status, controls, alerts and the QT verdict. It sends every user command back to the
 * service as an intent. The session history sits in one MutableState that is owned by the activity
 * and reloaded from Ledger, and two more states decide which upload or delete dialog is showing.
 */
package com.garvano.stereo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/** The one screen: preview, status, controls, alerts, QT verdict and the session history. */
class MainActivity : ComponentActivity() {
    private val history = mutableStateOf<List<Ledger.Row>>(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recovery runs off the main thread because it touches the recordings on disk. A failure
        // is logged and the history load still goes ahead.
        thread(name = "session-recovery") {
            runCatching { SessionRecovery.run(this) }.onFailure { CrashLog.writeException(this, "recover", it) }
            // The history is loaded only after recovery has finished, so rows that recovery fixed
            // show up already fixed. The write is posted to the UI thread because Compose reads
            // this state.
            runOnUiThread { history.value = Ledger.history(this) }
        }
        Voice.init(this)
        // Permission is asked for only on a fresh start, so rotating the screen does not ask
        // again.
        if (savedInstanceState == null && !Geo.hasPermission(this)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
        // An intent with no action reaches the service's else branch, which connects to the first
        // video-class USB device it finds.
        startService(Intent(this, RecordingService::class.java))
        forwardUsb(intent)
        setContent { MaterialTheme { Screen(history) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        forwardUsb(intent)
    }

    override fun onDestroy() {
        // Voice is shut down here because onCreate initialised it.
        Voice.shutdown()
        super.onDestroy()
    }

    private fun forwardUsb(i: Intent?) {
        if (i?.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        // Copying the intent keeps the attach action and the USB device extra, and setClass sends
        // them to the service, which opens that exact device.
        startService(Intent(i).setClass(this, RecordingService::class.java))
    }
}

@Composable
private fun Screen(history: MutableState<List<Ledger.Row>>) {
    val ctx = LocalContext.current
    val st by RecorderState.state.collectAsState()
    val qt by RecorderState.qtHealth.collectAsState()
    val pendingUpload = remember { mutableStateOf<Ledger.Row?>(null) }
    val pendingDelete = remember { mutableStateOf<Ledger.Row?>(null) }
    // The effect is keyed on the nonce, not on the alert text, so the same alert raised twice in a
    // row is still spoken twice.
    LaunchedEffect(st.alertNonce) { st.alert?.let { Voice.speak(it.spoken) } }
    // The history reloads whenever a recording starts or ends, and every few seconds for uploads.
    LaunchedEffect(st.phase) {
        // Compose cancels this loop and starts it again whenever the phase changes, so the first
        // pass reloads at once. After that it repeats every HISTORY_REFRESH_MS until the screen
        // leaves composition.
        while (true) {
            history.value = Ledger.history(ctx)
            delay(HISTORY_REFRESH_MS)
        }
    }

    LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { AndroidView(factory = PreviewSurfaceFactory, modifier = Modifier.fillMaxWidth().height(160.dp)) }
        item { Status(st) }
        st.alert?.let { alert ->
            item {
                Row {
                    Text("${alert.icon} ${alert.spoken}", Modifier.weight(1f))
                    TextButton(onClick = ClearOperatorAlerts) { Text("Dismiss") }
                }
            }
        }
        qt?.let { snap ->
            item {
                Card(onClick = QtVerdictCardAction, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(8.dp)) {
                        // Only failing checks are named, joined by commas. If imu_present and
                        // pts_accepted fail, the text reads "QT FAIL: " followed by the two ids
                        // that QtPipelineCheckId produces.
                        Text(if (snap.passed) "QT PASS" else "QT FAIL: " +
                            snap.checks.filter { !it.ok }.joinToString(", ", transform = QtPipelineCheckId), Modifier.weight(1f))
                        TextButton(onClick = ClearQtHealth) { Text("Dismiss QT") }
                    }
                }
            }
        }
        item { Controls(ctx, st) }
        item {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = SyncAllAction(ctx)) { Text("Sync all") }
                    OutlinedButton(onClick = OpenDashboardAction(ctx)) { Text("Open dashboard") }
                }
                Text("History", style = MaterialTheme.typography.titleMedium)
            }
        }
        // Rows are keyed through SessionRowName, so Compose can keep a card's state when the list
        // is reloaded.
        items(history.value, key = SessionRowName, contentType = NullContentType) { row ->
            SessionCard(row, PendingUploadSelector(pendingUpload), PendingDeleteSelector(history, pendingDelete))
        }
    }

    // The dialog shows while a row is pending. Confirming or dismissing it clears the state, and
    // that takes the dialog away.
    pendingUpload.value?.let { row ->
        AlertDialog(
            onDismissRequest = ClearPendingUpload(pendingUpload),
            title = { Text("Upload ${row.name}?") },
            confirmButton = {
                TextButton(onClick = UploadSessionAction(ctx, row, history, pendingUpload)) {
                    // Any status other than ON_DEVICE asks for the retry label.
                    UploadLabel(retry = row.status != Ledger.Status.ON_DEVICE)(this)
                }
            },
            dismissButton = { TextButton(onClick = ClearPendingUpload(pendingUpload)) { Text("Cancel") } },
        )
    }
    pendingDelete.value?.let { row ->
        AlertDialog(
            onDismissRequest = ClearPendingDelete(pendingDelete),
            title = { Text("Delete ${row.name}?") },
            confirmButton = {
                TextButton(onClick = DeleteSessionAction(ctx, row, history, pendingDelete)) {
                    // The label changes only when the Ledger already marks the row UPLOADED.
                    DeleteSessionLabel(safeInCloud = row.status == Ledger.Status.UPLOADED)(this)
                }
            },
            dismissButton = { TextButton(onClick = ClearPendingDelete(pendingDelete)) { Text("Cancel") } },
        )
    }
}

@Composable
private fun Status(st: RecorderState.Snapshot) {
    Column {
        Text("Phase: ${st.phase}")
        if (st.deviceName.isNotEmpty()) Text("Camera: ${st.deviceName} ${st.videoFormat}")
        Text("Frames: ${st.framesWritten}  IMU: ${st.imuSamples}  Bytes: ${st.bytesWritten}")
        if (st.phase == RecorderState.Phase.RECORDING) {
            // This is worked out only when Status recomposes. For example, 65,400 ms since the
            // start shows as "65 s", because integer division drops the rest.
            Text("Elapsed: ${(SystemClock.elapsedRealtime() - st.recStartRealtimeMs) / 1000} s")
        }
        // Without the surrounding parentheses, the if would apply to the whole concatenation. Here
        // it adds only the suffix.
        Text("Free: ${st.freeMb} MB  Battery: ${st.batteryPct}%" + if (st.charging) " (charging)" else "")
        if (st.storageBlock) Text("Storage low: recording blocked")
        if (st.batteryBlock) Text("Battery low: recording blocked")
        st.lastError?.let { Text("Error: $it") }
    }
}

@Composable
private fun Controls(ctx: Context, st: RecorderState.Snapshot) {
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The service checks readyToRecord and the storage and battery limits again itself, so
            // this enabled flag only affects the button.
            Button(onClick = { RecordingService.send(ctx, RecordingService.ACTION_RECORD) }, enabled = st.readyToRecord) {
                Text("Record")
            }
            Button(onClick = { RecordingService.send(ctx, RecordingService.ACTION_STOP) },
                enabled = st.phase == RecorderState.Phase.RECORDING) { Text("Stop") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (p in CaptureProfile.entries) {
                FilterChip(selected = st.profileId == p.id, label = { Text(p.label) }, onClick = {
                    RecordingService.send(ctx, RecordingService.ACTION_PROFILE) { putExtra(RecordingService.EXTRA_PROFILE, p.id) }
                })
            }
        }
        // The mode is read from storage once per composition and kept in a local state. The switch
        // writes straight back to that same state.
        val mode = remember { mutableStateOf(CaptureModeStore.load(ctx)) }
        Row(Modifier.toggleable(mode.value.isTest) {
            mode.value = if (it) CaptureMode.TEST else CaptureMode.STANDARD
            // The service loads this setting only when a recording starts, so a change made during
            // a session applies from the next session.
            CaptureModeStore.save(ctx, mode.value)
        }) {
            Text("Test mode", Modifier.weight(1f))
            Switch(checked = mode.value.isTest, onCheckedChange = null)
        }
        // The slider runs from unity gain up to 16 times unity. The value goes to the service,
        // which forwards it to the IMU reader.
        LabelledSlider("Gain", st.gainSysGain, YctcBridge.GAIN_UNITY, 16 * YctcBridge.GAIN_UNITY) { v ->
            RecordingService.send(ctx, RecordingService.ACTION_GAIN) { putExtra(RecordingService.EXTRA_VALUE, v) }
        }
        for (c in st.puControls) {
            // One slider is built for each control the camera reported, using that control's own
            // limits. The selector tells the service which control to set.
            LabelledSlider(c.name, c.cur, c.min, c.max) { v ->
                RecordingService.send(ctx, RecordingService.ACTION_PU_CONTROL) {
                    putExtra(RecordingService.EXTRA_SELECTOR, c.selector); putExtra(RecordingService.EXTRA_VALUE, v)
                }
            }
        }
    }
}

@Composable
private fun LabelledSlider(name: String, cur: Int, min: Int, max: Int, onSet: (Int) -> Unit) {
    // Keying on cur resets the local value whenever the service reports a new value. The clamp
    // keeps an out-of-range report inside the slider's range.
    val v = remember(cur) { mutableFloatStateOf(cur.toFloat().coerceIn(min.toFloat(), max.toFloat())) }
    Text("$name: ${v.floatValue.toInt()}")
    Slider(
        value = v.floatValue,
        onValueChange = { v.floatValue = it },
        onValueChangeFinished = { onSet(v.floatValue.toInt()) },
        valueRange = min.toFloat()..max.toFloat(),
        modifier = Modifier.semantics { contentDescription = name },
    )
}

/**
 * HISTORY_REFRESH_MS sets how often the history list reloads, in milliseconds.
 */
private const val HISTORY_REFRESH_MS = 2_000L

private val started = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

@Composable
private fun SessionCard(row: Ledger.Row, onUpload: (Ledger.Row) -> Unit, onDelete: (String) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Text(row.name)
            // Sizes are shown in decimal megabytes. For example, 12,345,678 bytes shows as "12.3
            // MB".
            Text("${started.format(row.startedAt)}  ${"%.1f".format(row.sizeBytes / 1e6)} MB  " +
                (if (row.durationS >= 0) "${row.durationS} s" else "? s"))
            Text("${row.status}  " + if (row.onDisk) "on phone" else "not on phone")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = UploadSessionRowAction(onUpload, row)) { SessionCardLabel("Upload")(this) }
                Button(onClick = DeleteSessionRowAction(onDelete, row)) { SessionCardLabel("Delete")(this) }
            }
        }
    }
}
