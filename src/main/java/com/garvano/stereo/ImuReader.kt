/*
 * Opens an ACM channel on the USB connection and writes a fixed run of control frames. It then
 * installs a reader callback that passes each inbound chunk to one shared parser and handles each
 * decoded message by its type. Counters and the firmware version are written from that callback
 * and are @Volatile, so other threads see their latest values. setGain works only between a
 * successful start and stop; stop sends STOP, closes the channel and clears it.
 */
package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.SystemClock
import android.util.Log

/**
 * Owns the YCTC video+IMU control link: a raw ACM channel that carries framed control/telemetry
 * streams. On [start] it sends this init sequence:
 * 1. PWM_EXPOSURE with the configured exposure
 * 2. BYPASS_WRITE reg 0x4F → 0x2F (gyro), reg 0x50 → 0x4F (accel) — target 500 Hz
 * 3. BYPASS_READ reg 0x4F, reg 0x50 (responses are only logged)
 * 4. FW_VERSION request
 * 5. START(mask = 0x05 imu + frame_meta)
 *
 * GAIN can be sent separately later via [setGain].
 *
 * Then an inbound parser dispatches decoded IMU/FRAME_META/ACK/ERROR messages to the caller via callbacks.
 */
class ImuReader(
    private val conn: UsbDeviceConnection,
    private val device: UsbDevice,
    private val exposureNs: Int,
    private val onRaw: (ByteArray, Int) -> Unit,
    private val onSample: (ImuSample) -> Unit,
    private val onFrameMeta: (YctcBridge.FrameMeta, Long) -> Unit = { _, _ -> },
    private val onFwVersion: (YctcBridge.FwVersion) -> Unit = {},
) {
    companion object {
        private const val TAG = "ImuReader"
    }

    // Null until start opens the channel and again after stop; setGain checks it to decide whether
    // a write is possible.
    private var acm: AcmSerial? = null
    // One parser instance is fed every chunk, so its counters add up across all reads for the life
    // of this reader.
    private val parser = YctcBridge.Parser()

    // Read straight from the parser on each access, not cached here.
    val framesTotal: Long get() = parser.framesTotal
    val crcErrors: Long get() = parser.crcErrors

    @Volatile
    var samples: Long = 0
        private set

    @Volatile
    var frameMetaPackets: Long = 0
        private set

    /** Most recently decoded FW_VERSION response, or null until one arrives. */
    @Volatile
    var fw: YctcBridge.FwVersion? = null
        private set

    // Returns false without writing anything if the channel cannot be opened. Otherwise it returns
    // true once the reader is installed, even if some writes failed, since only START's result is
    // logged.
    fun start(): Boolean {
        val a = AcmSerial.open(conn, device) ?: run {
            Log.w(TAG, "CDC channel unavailable")
            return false
        }
        acm = a

        a.write(YctcBridge.pwmExposureFrame(exposureNs, 5))
        // Converts nanoseconds to milliseconds for the log, e.g. 8_000_000 ns prints as 8.0 ms.
        Log.i(TAG, "sent PWM_EXPOSURE ${exposureNs}ns (${exposureNs / 1e6} ms)")

        a.write(YctcBridge.bypassWriteFrame(YctcBridge.SENSOR_IMU, 0, 0x4F, byteArrayOf(0x2F), 10))
        a.write(YctcBridge.bypassWriteFrame(YctcBridge.SENSOR_IMU, 0, 0x50, byteArrayOf(0x4F), 11))
        a.write(YctcBridge.bypassReadFrame(YctcBridge.SENSOR_IMU, 0, 0x4F, 1, 12))
        a.write(YctcBridge.bypassReadFrame(YctcBridge.SENSOR_IMU, 0, 0x50, 1, 13))
        Log.i(TAG, "sent BYPASS_WR ODR->500Hz (gyro 0x4F=0x2F, accel 0x50=0x4F)")

        a.write(YctcBridge.fwVersionFrame(15))

        // START is sent last, after all configuration frames. The two stream flags are OR-ed into
        // one mask, which the log reports as 0x05.
        val startOk = a.write(YctcBridge.startFrame(YctcBridge.STREAM_IMU or YctcBridge.STREAM_FRAME_META, 1))
        Log.i(TAG, "sent START(imu+frame_meta, mask=0x05) ok=$startOk")
        a.startReader { buf, n ->
            val hostNs = SystemClock.elapsedRealtimeNanos()
            onRaw(buf, n)
            // onRaw sees the raw bytes before parsing. feed may yield zero, one or several
            // messages for a chunk.
            for (msg in parser.feed(buf, n)) {
                if (msg.type == YctcBridge.T_IMU) {
                    for (s in YctcBridge.decodeImu(msg.payload, hostNs)) {
                        // The counter is still zero only for the very first sample, so this logs
                        // once per reader.
                        if (samples == 0L) {
                            Log.i(
                                TAG,
                                "first IMU sample acc=(%.2f,%.2f,%.2f)g gyro=(%.1f,%.1f,%.1f)dps".format(
                                    s.ax, s.ay, s.az, s.gx, s.gy, s.gz,
                                ),
                            )
                        }
                        samples++
                        onSample(s)
                    }
                } else if (msg.type == YctcBridge.T_FRAME_META) {
                    val fm = YctcBridge.decodeFrameMeta(msg.payload)
                    // A payload that fails to decode is dropped without a log and is not counted.
                    if (fm != null) {
                        if (frameMetaPackets == 0L) {
                            Log.i(
                                TAG,
                                "first FRAME_META gen=${fm.generation} samples=${fm.samples.size} frame_id=${fm.samples.firstOrNull()?.frameId} frame_pts_us=${fm.samples.firstOrNull()?.framePtsUs}",
                            )
                        }
                        frameMetaPackets++
                        onFrameMeta(fm, hostNs)
                    }
                } else if (msg.type == YctcBridge.T_FW_VERSION) {
                    val fv = YctcBridge.decodeFwVersion(msg.payload)
                    if (fv != null) {
                        fw = fv
                        Log.i(TAG, "FW_VERSION ok code=${fv.code} type=${fv.buildType}")
                        onFwVersion(fv)
                    } else {
                        Log.w(TAG, "FW_VERSION response undecodable (${msg.payload.size} B)")
                    }
                } else if (msg.type == YctcBridge.T_BYPASS_RD) {
                    val p = msg.payload
                    // Register is taken from payload byte 2 and value from byte 4, each masked to
                    // 0..255. Either falls back to -1 when the payload is too short, and the log
                    // then prints 0x-1.
                    val reg = if (p.size > 2) p[2].toInt() and 0xFF else -1
                    val value = if (p.size > 4) p[4].toInt() and 0xFF else -1
                    Log.i(
                        TAG,
                        "BYPASS_RD reg=0x${reg.toString(16)} = 0x${value.toString(16)} (seq=${msg.seq})",
                    )
                } else if (msg.type == YctcBridge.T_BYPASS_WR) { // ack
                    Log.i(TAG, "BYPASS_WR ack seq=${msg.seq} flags=${msg.flags}")
                } else if (msg.type == YctcBridge.T_GAIN) { // ack
                    val p = msg.payload
                    if (p.size >= 4) {
                        // Assembles a little-endian 32-bit value, e.g. bytes 00 04 00 00 give
                        // 0x400 = 1024, logged as a multiple of GAIN_UNITY. A payload under 4
                        // bytes is ignored.
                        val g =
                            (p[0].toInt() and 0xFF) or
                                ((p[1].toInt() and 0xFF) shl 8) or
                                ((p[2].toInt() and 0xFF) shl 16) or
                                ((p[3].toInt() and 0xFF) shl 24)
                        Log.i(TAG, "GAIN ACK sys_gain=0x${g.toString(16)} (${g.toDouble() / YctcBridge.GAIN_UNITY}x)")
                    }
                } else if (msg.type == YctcBridge.T_PWM_EXPOSURE) { // ack
                    val p = msg.payload
                    // Needs at least 8 bytes for the two little-endian 32-bit fields, exposure
                    // then pulse width. Shorter acks are not logged.
                    if (p.size >= 8) {
                        val exp =
                            (p[0].toInt() and 0xFF) or
                                ((p[1].toInt() and 0xFF) shl 8) or
                                ((p[2].toInt() and 0xFF) shl 16) or
                                ((p[3].toInt() and 0xFF) shl 24)
                        val pw =
                            (p[4].toInt() and 0xFF) or
                                ((p[5].toInt() and 0xFF) shl 8) or
                                ((p[6].toInt() and 0xFF) shl 16) or
                                ((p[7].toInt() and 0xFF) shl 24)
                        Log.i(TAG, "PWM_EXPOSURE ACK exposure_ns=$exp pulse_width_ns=$pw")
                    }
                } else if (msg.type == YctcBridge.T_ERROR) {
                    // Dumps the whole payload as one hex string through HexByteFormatter.
                    Log.w(
                        TAG,
                        "bridge ERROR frame: " + msg.payload.joinToString("", transform = HexByteFormatter),
                    )
                } else if (msg.type == YctcBridge.T_START) { // START_ACK
                    // Shows payload byte 0 as the acknowledged mask, or 0 when the payload is
                    // empty.
                    Log.i(
                        TAG,
                        "START_ACK seq=${msg.seq} flags=${msg.flags} mask=0x%02x".format(
                            if (msg.payload.isNotEmpty()) (msg.payload[0].toInt() and 0xFF) else 0,
                        ),
                    )
                }
            }
        }
        return true
    }

    /**
     * Sends a GAIN frame with [sysGain] (1024 = 1.0x). Returns false if the channel isn't open.
     */
    fun setGain(sysGain: Int): Boolean {
        // Returns false before start has succeeded and after stop.
        val a = acm ?: return false
        val ok = a.write(YctcBridge.gainFrame(sysGain, 7))
        Log.i(TAG, "sent GAIN sys_gain=0x${sysGain.toString(16)} (${sysGain.toDouble() / YctcBridge.GAIN_UNITY}x) ok=$ok")
        return ok
    }

    fun stop() {
        // Each step is wrapped on its own, so close still runs if the STOP write throws, and acm
        // is cleared even if close throws. Counters are not reset.
        runCatching { acm?.write(YctcBridge.stopFrame(2)) }
        runCatching { acm?.close() }
        acm = null
        Log.i(TAG, "stopped: samples=$samples frame_meta=$frameMetaPackets")
    }
}
