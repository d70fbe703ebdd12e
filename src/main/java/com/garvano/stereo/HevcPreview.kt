package com.garvano.stereo

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface

/**
 * Decodes HEVC access units and renders them to a surface as a preview.
 */
class HevcPreview(
    val surface: Surface,
    private val width: Int,
    private val height: Int,
    private val ctx: Context? = null,
) {
    private var codec: MediaCodec? = null
    @Volatile private var ok = false

    // Feed vs render rate and input-buffer timeouts, counted per report window (~1s) and
    // reported as a compact breadcrumb at the end of each window.
    private var fed = 0L
    private var rendered = 0L
    private var inputTimeouts = 0L
    private var windowStart = 0L

    // Decoder identity (name + HW flag), attached to telemetry events so they can be grouped by
    // the decoder that was actually in use.
    private var decoderName: String = "?"
    private var hwAccel: Boolean? = null

    // Lag watchdog: edge-triggered warn when the decoder's RENDER rate falls under LAG_FLOOR_FPS
    // while the feed is running faster; re-armed once render recovers.
    private var lagReported = false

    fun start() {
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height)
            val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC)
            // Kept at once, so the catch below can release a decoder that fails to configure or
            // start.
            codec = decoder
            decoder.configure(format, surface, null, 0)
            decoder.start()
            ok = true
            // Codec info is read in its own try, so a failure here leaves the working decoder
            // enabled.
            try {
                val info = decoder.codecInfo
                decoderName = info.name
                if (Build.VERSION.SDK_INT >= 29) hwAccel = info.isHardwareAccelerated
            } catch (_: Throwable) {}
            windowStart = SystemClock.elapsedRealtime()
            Log.i(TAG, "preview decoder=$decoderName hw=$hwAccel ${width}x${height}")
            Telemetry.info("preview.decoder", mapOf(
                "device_model" to Build.MODEL,
                "decoder" to decoderName, "hardware_accelerated" to hwAccel,
                "software_suspected" to (decoderName.startsWith("c2.android") || decoderName.startsWith("OMX.google")),
                "width" to width, "height" to height))
        } catch (e: Throwable) {
            Log.w(TAG, "preview decoder unavailable: $e")
            stop()
            Telemetry.warn("preview.decoder_unavailable", mapOf(
                "device_model" to Build.MODEL,
                "error" to (e.message ?: e.javaClass.simpleName)))
        }
    }

    fun feed(au: ByteArray, hostNanos: Long) {
        val c = codec ?: return
        if (!ok) return
        try {
            fed++
            var flags = 0
            val keyframe = isIrap(au)
            if (keyframe) flags = flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
            // Cold start: skip non-IRAP AUs to give the decoder its first reference picture.
            if (!seenKeyframe) {
                // Outputs are still drained while non-IRAP AUs are being skipped.
                if (!keyframe) { drainOutputs(c); return }
                seenKeyframe = true
            }
            // IRAP AUs wait up to 8ms for an input buffer; other AUs don't block.
            val inTimeout = if (keyframe) 8000L else 0L
            val idx = c.dequeueInputBuffer(inTimeout)
            if (idx >= 0) {
                c.getInputBuffer(idx)?.apply { clear(); put(au) }
                // MediaCodec takes presentation time in microseconds, so nanoseconds are divided
                // by 1000.
                c.queueInputBuffer(idx, 0, au.size, hostNanos / 1000, flags)
            } else inputTimeouts++
            drainOutputs(c)
            maybeReportStats()
        } catch (e: Throwable) {
            Log.w(TAG, "preview feed failed (disabling): $e")
            ok = false
            Telemetry.warn("preview.feed_failed", mapOf(
                "device_model" to Build.MODEL,
                "decoder" to decoderName, "error" to (e.message ?: e.javaClass.simpleName)))
        }
    }

    private fun maybeReportStats() {
        val now = SystemClock.elapsedRealtime()
        val dt = now - windowStart
        if (dt >= 1000L) {
            fun r1(x: Double) = Math.round(x * 10.0) / 10.0
            val feedFps = fed * 1000.0 / dt
            val renFps = rendered * 1000.0 / dt
            Telemetry.breadcrumb(
                "preview feed=${feedFps.toInt()} render=${renFps.toInt()} dropped=$inputTimeouts dec=$decoderName", "preview")
            // Suppose a 1000 ms window has fed = 30 and rendered = 15. That is 30 vs 15 fps, so
            // one warning is sent. It is not sent again until a window renders at least 20 fps.
            if (feedFps > LAG_FLOOR_FPS && renFps < LAG_FLOOR_FPS) {
                if (!lagReported) {
                    lagReported = true
                    val thermal = ctx?.let { Resources.thermalStatus(it) } ?: -1
                    Telemetry.warn("preview.lag", mapOf(
                        "device_model" to Build.MODEL,
                        "decoder" to decoderName, "hardware_accelerated" to hwAccel,
                        "software_suspected" to (decoderName.startsWith("c2.android") || decoderName.startsWith("OMX.google")),
                        "feed_fps" to r1(feedFps), "render_fps" to r1(renFps),
                        "input_dropped_per_s" to inputTimeouts,
                        "width" to width, "height" to height, "thermal" to thermal))
                    Log.w(TAG, "PREVIEW LAG: render ${r1(renFps)}fps vs feed ${r1(feedFps)}fps, dec=$decoderName hw=$hwAccel")
                }
            } else if (renFps >= LAG_FLOOR_FPS) lagReported = false
            // Counters restart each window, so the reported rates and drop counts are per window,
            // not cumulative.
            fed = 0; rendered = 0; inputTimeouts = 0; windowStart = now
        }
    }

    private var seenKeyframe = false

    private fun drainOutputs(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A timeout of 0 never blocks. Any negative status, including format or buffer change
            // notices, ends this pass, and the next feed drains again.
            val oi = c.dequeueOutputBuffer(info, 0)
            if (oi >= 0) {
                c.releaseOutputBuffer(oi, true) // render to surface
                rendered++
            } else break
        }
    }

    /** Annex-B byte-stream NAL scan: true if a start code is followed by an IRAP nal_unit_type. */
    private fun isIrap(au: ByteArray): Boolean {
        var i = 0
        val n = au.size
        // Stopping at i + 3 < n keeps au[i + 3] in bounds for the four-byte start-code test.
        while (i + 3 < n) {
            if (au[i] == 0.toByte() && au[i + 1] == 0.toByte() &&
                    (au[i + 2] == 1.toByte() || (au[i + 2] == 0.toByte() && au[i + 3] == 1.toByte()))) {
                val nb = i + if (au[i + 2] == 1.toByte()) 3 else 4
                // A start code in the last bytes has no header byte after it and is skipped.
                if (nb < n) {
                    // The first byte of the two-byte NAL header holds nal_unit_type in bits 1 to
                    // 6. For example, 0x26 gives (38 >> 1) & 0x3F = 19.
                    val t = (au[nb].toInt() shr 1) and 0x3F
                    // Types 16 to 21 are the HEVC IRAP range (BLA, IDR and CRA pictures).
                    if (t in 16..21) return true
                }
                i = nb
            } else i++
        }
        return false
    }

    fun stop() {
        try {
            codec?.stop()
        } catch (_: Throwable) {
        }
        // Release is in its own try so it still runs if stop() throws.
        try {
            codec?.release()
        } catch (_: Throwable) {
        }
        // With codec cleared, later feed calls return at once.
        codec = null
        ok = false
    }

    companion object {
        private const val TAG = "HevcPreview"
        private const val LAG_FLOOR_FPS = 20.0
    }
}
