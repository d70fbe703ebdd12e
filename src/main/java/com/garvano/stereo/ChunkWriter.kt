/*
 * Splits one recording session into numbered chunk directories, each holding a video sink, an IMU
 * CSV, a raw IMU stream and a per-frame metadata CSV. All writers share one lock. writeFrame arms
 * rotation once a chunk passes its byte or time limit, and cuts only on an IRAP access unit so
 * every later chunk begins decodable. closeChunk closes the files, builds ChunkStats and folds
 * chunk counts into session bases; the closed-chunk callback then runs on a single daemon thread
 * outside the lock. Writes are dropped until start opens chunk 0; close ends the final chunk.
 */
package com.garvano.stereo

import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ChunkWriter(
    private val session: File,
    private val calib: ByteArray?,
    private val startWallMs: Long,
    private val startElapsedNs: Long,
    private val triggers: FrameTriggerIndex? = null,
    private val onChunkClosed: (dir: File, stats: ChunkStats) -> Unit,
) {
    companion object {
        private const val TAG = "ChunkWriter"
        /**
         * 512 shl 20 is 512 MiB; reaching it only arms rotation, and the actual cut waits for the
         * next IRAP frame.
         */
        const val MAX_CHUNK_BYTES: Long = 512L shl 20          // rotate target
        /**
         * Ten minutes, measured as hostNanos minus the chunk's elapsed-realtime start, so
         * hostNanos is compared against that clock.
         */
        const val MAX_CHUNK_MS: Long = 10 * 60 * 1000L
        /**
         * 2048 shl 20 is 2 GiB; past this with rotation armed and still no IRAP, a telemetry
         * warning is sent.
         */
        const val HARD_MAX_CHUNK_BYTES: Long = 2048L shl 20    // warn once if no IRAP arrives by this size
        /**
         * Column order must match the append order in writeFrameMeta.
         */
        const val FRAME_META_HEADER: String =
            "host_ns,generation,sensor_idx,vi_pipe,frame_id,frame_pts_us"
    }

    /** One chunk's closing stats, handed to the finalizer. */
    data class ChunkStats(
        val index: Int, val final: Boolean,
        val frameBase: Long, val imuBase: Long,
        val frames: Long, val framesDroppedPreKey: Long,
        val ptsRejected: Long, val sessionPtsRejected: Long,
        val videoBytes: Long, val imuSamples: Long,
        val framesWithFrameId: Long, val framesWithTrigger: Long,
        val stereoFrameIdMismatches: Long, val frameMetaRows: Long,
        val startWallMs: Long, val startElapsedNs: Long, val stopElapsedNs: Long,
        val firstPtsRaw: Long, val lastPtsRaw: Long, val openedOnKeyframe: Boolean,
        val sessionFrames: Long, val sessionVideoBytes: Long, val sessionImuSamples: Long,
    )

    private val lock = Any()
    @Volatile private var closed = false

    private var chunk: File? = null
    private var index = -1
    private var sink: VideoSink? = null
    private var imuCsv: BufferedWriter? = null
    private var imuRaw: FileOutputStream? = null
    private var frameMetaCsv: BufferedWriter? = null

    private var chunkImuSamples = 0L
    private var chunkFrameMetaRows = 0L
    private var chunkStartWallMs = 0L
    private var chunkStartElapsedNs = 0L
    /**
     * rotateArmed stays set until the next openChunk so the limit check isn't repeated;
     * warnedNoIrap limits the oversize warning to one per chunk.
     */
    private var rotateArmed = false
    private var warnedNoIrap = false

    // Session running totals (rolled up at every rotation).
    @Volatile var framesWritten = 0L; private set
    @Volatile var bytesWritten = 0L; private set
    @Volatile var imuSamples = 0L; private set
    @Volatile var framesDroppedPreKey = 0L; private set
    @Volatile var ptsRejected = 0L; private set
    /**
     * Bases hold totals from all closed chunks; the public counters are base plus the current
     * sink's own counts.
     */
    private var frameBase = 0L
    private var videoBytesBase = 0L
    private var imuBase = 0L
    private var droppedBase = 0L
    private var ptsRejectedBase = 0L

    @Volatile var chunkCount = 0; private set
    val currentChunk: File? get() = synchronized(lock) { chunk }

    /**
     * One thread runs callbacks in chunk order; as a daemon it won't keep the process alive.
     */
    private val finalizer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chunk-finalizer").apply { isDaemon = true }
    }

    /**
     * Chunk 0 takes the constructor's start clocks instead of reading new ones.
     */
    fun start() = synchronized(lock) { openChunk(0) }

    /** Writes one access unit, rotating to a new chunk on the next IRAP once a limit is reached. */
    fun writeFrame(au: ByteArray, hostNanos: Long, ptsRaw: Long, hasPts: Boolean) {
        // The closed chunk is carried out of the lock so the callback is queued without holding
        // it.
        var todo: Pair<File, ChunkStats>? = null
        synchronized(lock) {
            if (closed) return
            val s = sink ?: return
            // Requiring at least one frame keeps an empty chunk from arming; e.g. hostNanos
            // 600,000,000,000 ns after the chunk start gives 600,000 ms and arms it.
            if (!rotateArmed && s.framesWritten > 0 &&
                (s.bytesWritten >= MAX_CHUNK_BYTES || (hostNanos - chunkStartElapsedNs) / 1_000_000 >= MAX_CHUNK_MS)) {
                rotateArmed = true
            }
            // The IRAP frame is written after openChunk by the block below, so it becomes the
            // first frame of the new chunk.
            if (rotateArmed && s.framesWritten > 0 && VideoSink.isIrap(au)) {
                todo = closeChunk(last = false)
                openChunk(index + 1)
            } else if (rotateArmed && !warnedNoIrap && s.bytesWritten >= HARD_MAX_CHUNK_BYTES) {
                warnedNoIrap = true   // never spin-log: one warning per armed window
                Telemetry.warn("chunk.no_irap", mapOf(
                    "session" to session.name, "chunk" to (chunk?.name ?: ""), "bytes" to s.bytesWritten))
            }
            sink?.let {
                it.writeFrame(au, hostNanos, ptsRaw, hasPts)
                // Session counters are recomputed from bases after every frame so readers on other
                // threads see current totals.
                framesWritten = frameBase + it.framesWritten
                bytesWritten = videoBytesBase + it.bytesWritten
                framesDroppedPreKey = droppedBase + it.framesDroppedPreKey
                ptsRejected = ptsRejectedBase + it.ptsRejected
            }
        }
        todo?.let { finalizer.execute { safeFinalize(it.first, it.second) } }
    }

    fun writeImuSample(sample: ImuSample) {
        synchronized(lock) {
            if (closed) return
            val w = imuCsv ?: return
            // A failed IMU write returns before counting, so chunkImuSamples only counts rows
            // handed to the writer.
            try { w.write(sample.toCsvRow() + "\n") } catch (t: Throwable) {
                Log.w(TAG, "imu write: $t"); return
            }
            chunkImuSamples++
            imuSamples = imuBase + chunkImuSamples
        }
    }

    /** Per-frame host/device clock mapping rows. */
    fun writeFrameMeta(meta: YctcBridge.FrameMeta, hostNanos: Long) {
        synchronized(lock) {
            if (closed) return
            val w = frameMetaCsv ?: return
            try {
                // Pre-sizes the buffer at roughly 48 characters per row; one row is written per
                // sample, all sharing the same hostNanos and generation.
                val sb = StringBuilder(meta.samples.size * 48)
                for (s in meta.samples) {
                    sb.append(hostNanos).append(',').append(meta.generation)
                        .append(',').append(s.sensorIdx).append(',').append(s.viPipe)
                        .append(',').append(s.frameId).append(',').append(s.framePtsUs).append('\n')
                }
                w.write(sb.toString())
            } catch (t: Throwable) { Log.w(TAG, "frame_meta write: $t"); return }
            // Counted only after the whole batch was written; an empty samples list adds nothing.
            chunkFrameMetaRows += meta.samples.size
        }
    }

    fun writeImuRaw(buf: ByteArray, n: Int) {
        synchronized(lock) {
            if (closed) return
            try {
                // Nothing is written when imuRaw failed to open for this chunk.
                imuRaw?.write(buf, 0, n)
            } catch (t: Throwable) { Log.w(TAG, "imu raw: $t") }
        }
    }

    fun close() {
        var todo: Pair<File, ChunkStats>? = null
        synchronized(lock) {
            // A second close returns at once.
            if (closed) return
            closed = true
            todo = closeChunk(last = true)
        }
        // Shutdown lets already-queued finalizers run, waiting up to 5 seconds; the final chunk is
        // then finalized on the calling thread.
        finalizer.shutdown()
        try { finalizer.awaitTermination(5, TimeUnit.SECONDS) } catch (_: InterruptedException) { }
        todo?.let { safeFinalize(it.first, it.second) }
    }

    private fun openChunk(idx: Int) {
        val dir = Recordings.chunkDir(session, idx)
        index = idx
        chunk = dir
        // Later chunks read the wall and elapsed clocks at the moment of rotation.
        chunkStartWallMs = if (idx == 0) startWallMs else System.currentTimeMillis()
        chunkStartElapsedNs = if (idx == 0) startElapsedNs else SystemClock.elapsedRealtimeNanos()
        chunkImuSamples = 0L; chunkFrameMetaRows = 0L
        rotateArmed = false; warnedNoIrap = false

        // The calibration blob and its JSON are copied into every chunk; a failure is logged and
        // the chunk still opens.
        calib?.let {
            try {
                val binFile = File(dir, "stereo_calibration.bin").apply { writeBytes(it) }
                CalibrationParser.writeJsonBeside(binFile)
            } catch (t: Throwable) { Log.w(TAG, "write calib: $t") }
        }

        // The new sink carries over parameter sets and PTS state from the previous one.
        val prevSink = sink
        // With no previous sink (chunk 0), the PTS unwrap state defaults to -1 and 0 and the
        // anchor to (-1, -1); frameBase passes the session frame count so far.
        sink = VideoSink(dir, frameBase,
            prevSink?.paramSets,
            prevSink?.ptsUnwrapState?.first ?: -1L,
            prevSink?.ptsUnwrapState?.second ?: 0L,
            prevSink?.ptsAnchor ?: (-1L to -1L),
            triggers)

        // Each file opens independently; a failure leaves its writer null, so matching writes for
        // this chunk are silently dropped.
        frameMetaCsv = try {
            BufferedWriter(FileWriter(File(dir, "frame_meta.csv"))).apply {
                write(FRAME_META_HEADER); write("\n")
            }
        } catch (t: Throwable) { Log.w(TAG, "open frame_meta.csv: $t"); null }
        imuCsv = try { BufferedWriter(FileWriter(File(dir, "imu.imu"))).apply {
            write(ImuSample.CSV_HEADER); write("\n"); } }
        catch (t: Throwable) { Log.w(TAG, "open imu.imu: $t"); null }
        imuRaw = try { FileOutputStream(File(dir, "imu.raw")) }
        catch (t: Throwable) { Log.w(TAG, "open imu.raw: $t"); null }
        // chunkCount is the highest index opened plus one, e.g. index 2 gives 3.
        chunkCount = idx + 1
        Log.i(TAG, "chunk open ${session.name}/${dir.name}")
    }

    /** Closes current chunk files and returns what the worker-thread finalizer needs. */
    private fun closeChunk(last: Boolean): Pair<File, ChunkStats>? {
        // Before start no chunk exists, so there is nothing to close or finalize.
        val dir = chunk ?: return null
        val s = sink
        // Each close sits in its own try so one failure doesn't leave the other files open.
        try { s?.close() } catch (_: Throwable) { }
        try { imuCsv?.flush(); imuCsv?.close() } catch (_: Throwable) { }
        try { imuRaw?.flush(); imuRaw?.close() } catch (_: Throwable) { }
        try { frameMetaCsv?.flush(); frameMetaCsv?.close() } catch (_: Throwable) { }
        imuCsv = null; imuRaw = null; frameMetaCsv = null

        // Session fields add the bases from before this roll-up, e.g. frameBase 18,000 plus 18,000
        // frames in this sink gives sessionFrames 36,000.
        val st = ChunkStats(
            index = index, final = last,
            frameBase = frameBase, imuBase = imuBase,
            frames = s?.framesWritten ?: 0L,
            framesDroppedPreKey = s?.framesDroppedPreKey ?: 0L,
            ptsRejected = s?.ptsRejected ?: 0L,
            sessionPtsRejected = ptsRejectedBase + (s?.ptsRejected ?: 0L),
            videoBytes = s?.bytesWritten ?: 0L,
            imuSamples = chunkImuSamples,
            framesWithFrameId = s?.framesWithFrameId ?: 0L,
            framesWithTrigger = s?.framesWithTrigger ?: 0L,
            stereoFrameIdMismatches = s?.stereoFrameIdMismatches ?: 0L,
            frameMetaRows = chunkFrameMetaRows,
            startWallMs = chunkStartWallMs,
            startElapsedNs = chunkStartElapsedNs,
            stopElapsedNs = SystemClock.elapsedRealtimeNanos(),
            firstPtsRaw = s?.firstPtsRaw ?: -1L,
            lastPtsRaw = s?.lastPtsRaw ?: -1L,
            openedOnKeyframe = s?.openedOnKeyframe ?: false,
            sessionFrames = frameBase + (s?.framesWritten ?: 0L),
            sessionVideoBytes = videoBytesBase + (s?.bytesWritten ?: 0L),
            sessionImuSamples = imuBase + chunkImuSamples,
        )
        // Roll chunk totals into session bases for the next rotation.
        frameBase += st.frames; videoBytesBase += st.videoBytes; imuBase += chunkImuSamples
        droppedBase += st.framesDroppedPreKey; ptsRejectedBase += st.ptsRejected
        // The current sink's counts are now inside the bases, so the public counters equal the
        // bases until the next sink writes.
        framesWritten = frameBase; bytesWritten = videoBytesBase; imuSamples = imuBase
        framesDroppedPreKey = droppedBase; ptsRejected = ptsRejectedBase
        // On rotation the old sink is kept so openChunk can read its parameter sets and PTS state.
        if (last) sink = null
        return Pair(dir, st)
    }

    /**
     * Callback errors are logged so they don't escape into the finalizer thread or the caller of
     * close.
     */
    private fun safeFinalize(dir: File, st: ChunkStats) {
        try { onChunkClosed(dir, st) } catch (t: Throwable) {
            Log.w(TAG, "finalize ${dir.name}: $t")
        }
    }
}
