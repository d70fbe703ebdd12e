package com.garvano.stereo

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter

class VideoSink(
    chunkDir: File,
    private val frameBase: Long = 0L,
    seedParamSets: ByteArray? = null,
    seedLastRawPts: Long = -1L,
    seedPtsWrapBase: Long = 0L,
    seedPtsAnchor: Pair<Long, Long> = -1L to -1L,
    private val triggers: FrameTriggerIndex? = null
) {
    private val videoFile = File(chunkDir, "video.h265")
    private val idxFile = File(chunkDir, "frames.idx")
    private val video = BufferedOutputStream(FileOutputStream(videoFile), 65536)
    private val idx = BufferedWriter(FileWriter(idxFile))

    init {
        idx.write(IDX_HEADER)
        idx.write("\n")
    }

    private var sawKeyframe = false
    var framesWritten = 0L; private set
    var bytesWritten = 0L; private set
    var framesDroppedPreKey = 0L; private set
    var openedOnKeyframe = false; private set

    /** First/last unwrapped pts in µs; -1 when no pts was supplied. */
    var firstPtsRaw = -1L; private set
    var lastPtsRaw = -1L; private set

    /** Frames that carried a frame_id meta block, and those of them with a known trigger pts. */
    var framesWithFrameId = 0L; private set
    var framesWithTrigger = 0L; private set
    /** Frames whose left/right frame_id disagree. Frames lacking a meta block are not counted
     *  (nothing to compare). */
    var stereoFrameIdMismatches = 0L; private set

    /** First accepted unwrapped pts and the host nanos it was observed at; used to seed the
     *  next chunk's sink so the pts line stays continuous across chunk cuts. */
    val ptsAnchor: Pair<Long, Long> get() = anchorPts to anchorHostNanos

    /** Unwrap continuity for chunk-rotation seeding: last raw pts and the current wrap base. */
    val ptsUnwrapState: Pair<Long, Long> get() = lastRawPts to ptsWrapBase

    // Parameter sets captured from the stream (or seeded from the previous chunk), so a new chunk
    // whose first AU lacks inline VPS/SPS/PPS still starts decodable.
    var paramSets: ByteArray? = seedParamSets; private set

    // The raw pts is 32-bit and wraps; these track the unwrapping.
    private var lastRawPts = seedLastRawPts
    private var ptsWrapBase = seedPtsWrapBase
    // Sanity anchor: an unwrapped pts that drifts from the host clock by PTS_SANITY_US or more
    // is rejected instead of being written to the index.
    private var anchorPts = seedPtsAnchor.first       // unwrapped pts matching anchorHostNanos
    private var anchorHostNanos = seedPtsAnchor.second
    var ptsRejected = 0L; private set

    /**
     * The shared lock keeps close from running while a frame and its index row are half written.
     */
    @Synchronized
    fun writeFrame(au: ByteArray, hostNanos: Long, ptsRaw: Long = -1, hasPts: Boolean = false) {
        if (!sawKeyframe) {
            // Frames before the first IRAP are counted and dropped, so every file starts on a
            // keyframe.
            if (!isIrap(au)) { framesDroppedPreKey++; return }
            sawKeyframe = true; openedOnKeyframe = true
        }
        // Prepend the captured parameter sets only for the very first AU of the file, and only
        // when that AU doesn't already carry its own.
        val prependParams =
            if (framesWritten == 0L && !hasParamSets(au)) paramSets else null
        // Captured once; a seeded set is never replaced by later stream parameters.
        if (paramSets == null) paramSets = extractParamSets(au)  // capture for next chunk's seed/prepend
        // Taken before the prepend, so the index row's offset covers the prepended parameter sets
        // too.
        val startOffset = bytesWritten
        prependParams?.let { video.write(it) }
        video.write(au)
        // The row's length counts prepended bytes, so offset plus len reaches the next row's
        // offset.
        val n = (prependParams?.size ?: 0) + au.size

        if (firstHostNanos < 0) firstHostNanos = hostNanos
        var sinkPts = -1L
        if (hasPts) {
            val wraparound = lastRawPts >= 0 &&
                ptsRaw < lastRawPts - (1L shl 31)   // backward by more than half the 32-bit space
            val base = if (wraparound) ptsWrapBase + (1L shl 32) else ptsWrapBase
            val unwrapped = ptsRaw + base
            val anchor = anchorPts
            // Once anchored, the unwrapped line must not run ahead of (or behind) the host clock
            // by PTS_SANITY_US or more; such frames get no pts and don't advance the unwrap state.
            if (anchor >= 0 &&
                kotlin.math.abs(unwrapped - (anchor + (hostNanos - anchorHostNanos) / 1000L)) >= PTS_SANITY_US) {
                sinkPts = -1L
                ptsRejected++
            } else {
                // Only accepted values advance the unwrap state, so a rejected outlier cannot fake
                // a wrap for later frames.
                ptsWrapBase = base; lastRawPts = ptsRaw
                // Without a seeded anchor, the first accepted pts becomes the anchor.
                if (anchor < 0) { anchorPts = unwrapped; anchorHostNanos = hostNanos }
                sinkPts = unwrapped
                // Only accepted pts values become the chunk's first/last pts.
                if (firstPtsRaw < 0) firstPtsRaw = sinkPts
                lastPtsRaw = sinkPts
            }
        }
        lastHostNanos = hostNanos
        // Per-frame user-data meta; frames without it get -1 in the id columns.
        val meta = FrameUserData.parse(au)
        val frameId: Long
        val triggerPts: Long
        if (meta != null) {
            frameId = meta.frameId
            framesWithFrameId++
            if (meta.leftFrameId != meta.rightFrameId) stereoFrameIdMismatches++
            // Trigger pts for this frame_id, -1 when unknown.
            triggerPts = triggers?.get(frameId) ?: -1L
            if (triggerPts != -1L) framesWithTrigger++
        } else {
            frameId = -1; triggerPts = -1L
        }
        // `frame` is the chunk index plus frameBase carried across chunk cuts.
        idx.write(
            "${frameBase + framesWritten},$hostNanos,$sinkPts,$startOffset,$n," +
            "$frameId,$triggerPts,${meta?.leftFrameId ?: -1},${meta?.rightFrameId ?: -1}," +
            "${meta?.leftVpssPtsUs ?: -1},${meta?.rightVpssPtsUs ?: -1}," +
            "${meta?.leftExposureUs ?: -1},${meta?.rightExposureUs ?: -1}\n")
        framesWritten++; bytesWritten += n
    }

    /**
     * These are set for every written frame, whether or not its pts was accepted.
     */
    var firstHostNanos = -1L; private set
    var lastHostNanos = -1L; private set

    @Synchronized
    fun close() { try { video.flush(); video.close() } catch (_: Throwable) {}; try { idx.flush(); idx.close() } catch (_: Throwable) {} }

    val path: String get() = videoFile.absolutePath

    companion object {
        const val IDX_HEADER = "frame,host_ns,pts_raw,offset,len,frame_id,frame_pts_us,left_frame_id,right_frame_id,left_vpss_pts_us,right_vpss_pts_us,left_exposure_us,right_exposure_us"
        const val PTS_SANITY_US = 60_000_000L

        // H.265 NAL unit_type = (byte0 >> 1) & 0x3f
        fun isIrap(au: ByteArray): Boolean = scanNals(au) { t, _, _ -> t in 16..21 }

        /** True if this AU already carries any parameter set (VPS 32 / SPS 33 / PPS 34). */
        fun hasParamSets(au: ByteArray): Boolean = scanNals(au) { t, _, _ -> t in 32..34 }

        /** Extracts the span from the first to the last VPS/SPS/PPS NAL unit verbatim (start-code
         *  framed), or null if the AU carries none. */
        fun extractParamSets(au: ByteArray): ByteArray? {
            var first = -1; var end = -1
            scanNals(au) { t, scStart, nalEnd ->
                if (t in 32..34) { if (first < 0) first = scStart; end = nalEnd }
                // Returning false keeps the walk going to the last parameter set.
                false
            }
            return if (first >= 0 && end > first) au.copyOfRange(first, end) else null
        }

        // Walks the Annex B start codes, calling visit(type, start, end) per NAL unit; stops
        // early and returns true as soon as visit does.
        private inline fun scanNals(au: ByteArray, visit: (Int, Int, Int) -> Boolean): Boolean {
            var i = 0
            while (i + 3 < au.size) {
                if (au[i].toInt() == 0 && au[i + 1].toInt() == 0 &&
                    (au[i + 2].toInt() == 1 || (au[i + 2].toInt() == 0 && i + 3 < au.size && au[i + 3].toInt() == 1))) {
                    // Three- and four-byte start codes are both accepted; sc is their length.
                    val sc = if (au[i + 2].toInt() == 1) 3 else 4
                    val nalByte = i + sc
                    // A start code at the very end with no header byte ends the walk.
                    if (nalByte >= au.size) return false
                    val t = (au[nalByte].toInt() shr 1) and 0x3f
                    var j = nalByte + 1
                    while (j + 3 < au.size && !(au[j].toInt() == 0 && au[j + 1].toInt() == 0 && (au[j + 2].toInt() == 1 || (au[j + 2].toInt() == 0 && au[j + 3].toInt() == 1)))) j++
                    val nalEnd = if (j + 3 < au.size) j else au.size
                    if (visit(t, i, nalEnd)) return true
                    i = nalEnd
                } else i++
            }
            return false
        }
    }
}
