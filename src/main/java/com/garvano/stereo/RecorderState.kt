package com.garvano.stereo

import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Single holder of the live camera/recording state. */
object RecorderState {
    enum class Phase { IDLE, DEVICE_READY, RECORDING, STOPPING }

    /** One UVC Processing-Unit control: its range and current value. */
    data class PuCtl(val selector: Int, val name: String, val len: Int, val min: Int, val max: Int, val cur: Int)

    /**
     * StateFlow skips values equal to the current one, so collectors see only real changes. A
     * different alertNonce makes otherwise equal snapshots unequal.
     */
    data class Snapshot(
        val phase: Phase = Phase.IDLE,
        val deviceName: String = "",
        val videoFormat: String = "",
        val framesWritten: Long = 0,
        val imuSamples: Long = 0,
        val bytesWritten: Long = 0,
        val sessionDirPath: String = "",
        /** SystemClock.elapsedRealtime() at recording start. */
        val recStartRealtimeMs: Long = 0,
        // ---- Capture profile ----
        val exposureNs: Int = CaptureProfile.DEFAULT.exposureNs,
        val profileId: String = CaptureProfile.DEFAULT.id,
        // ---- Live camera settings read back over UVC ----
        val gainSysGain: Int = 0,
        val puControls: List<PuCtl> = emptyList(),
        // ---- Storage / battery guard ----
        val freeMb: Long = 0,
        val batteryPct: Int = 100,
        val charging: Boolean = false,
        val storageBlock: Boolean = false,     // low storage → recording blocked
        val batteryBlock: Boolean = false,     // low battery → recording blocked
        // ---- Operator alerts ----
        val alert: OperatorAlert? = null,
        val alertNonce: Long = 0,
        val lastError: String? = null
    ) {
        /**
         * Depends only on the phase. storageBlock and batteryBlock are not checked here.
         */
        val readyToRecord: Boolean get() = phase == Phase.DEVICE_READY
    }

    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state

    // The Surface the preview renders into.
    @Volatile var previewSurface: Surface? = null

    // Latest QtPipeline health snapshot; null until set.
    private val _qtHealth = MutableStateFlow<QtPipeline.QtSnapshot?>(null)
    val qtHealth: StateFlow<QtPipeline.QtSnapshot?> = _qtHealth

    /**
     * The block may run more than once when another thread changes the state at the same moment,
     * so it must have no side effects. It should build the result only from the snapshot it is
     * given.
     */
    fun update(block: (Snapshot) -> Snapshot) { _state.update(block) }
    /**
     * Replaces the whole snapshot and can overwrite a concurrent update. Prefer update for partial
     * changes.
     */
    fun set(s: Snapshot) { _state.value = s }
    fun snapshot(): Snapshot = _state.value
    fun setQtHealth(s: QtPipeline.QtSnapshot?) { _qtHealth.value = s }
}
