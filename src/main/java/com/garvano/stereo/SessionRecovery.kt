/*
 * Rebuilds missing chunk metadata for recording sessions under the recordings root, so that
 * sessions cut off mid-record can still be uploaded. `run` walks each `stereo_` session directory
 * and leaves alone the one the recorder is currently writing. It clears any stale active marker
 * and runs `recoverChunk` on every `chunk_` subdirectory. Sessions that carried the marker are
 * then reported and queued for upload. A failure in one chunk or one enqueue is logged and does
 * not stop the rest.
 */
package com.garvano.stereo

import android.content.Context
import org.json.JSONObject
import java.io.File

object SessionRecovery {

    fun run(ctx: Context) {
        val root = Recordings.root(ctx)
        // `listFiles` returns null when the root is not a directory or cannot be read, in which
        // case there is nothing to recover.
        val sessions = root.listFiles { f -> f.isDirectory && f.name.startsWith("stereo_") } ?: return
        // Never touch a session the live recorder is writing right now.
        val live = RecorderState.snapshot()
        // When not recording, this is an empty string, so the blank check below turns the skip
        // off.
        val liveDir = if (live.phase == RecorderState.Phase.RECORDING) live.sessionDirPath else ""
        for (s in sessions) {
            if (liveDir.isNotBlank() && s.absolutePath == liveDir) {
                CrashLog.line("recover", "skipping ${s.name} — recording RIGHT NOW")
                continue
            }
            // The marker is read before it is cleared because it decides whether the session is
            // enqueued after its chunks are rebuilt.
            val wasActive = Recordings.isActive(s)
            if (wasActive) {
                Recordings.clearActive(s)
                CrashLog.line("recover", "stale .recording marker cleared on ${s.name}")
            }
            val chunks = s.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") } ?: continue
            for (chunk in chunks) {
                // Each chunk is guarded separately, so one broken chunk cannot block recovery of
                // its siblings.
                try { recoverChunk(ctx, s, chunk) } catch (t: Throwable) { CrashLog.writeException(ctx, "recover.${chunk.name}", t) }
            }
            // A session that was still marked as recording got interrupted:
            // report it and hand it to the upload pipeline.
            if (wasActive) {
                runCatching {
                    Telemetry.warn("session.interrupted_recovered", mapOf(
                        "session" to s.name,
                    ))
                    R2Uploader.enqueueSession(ctx, s)
                }.onFailure { CrashLog.writeException(ctx, "recover.enqueue", it) }
            }
        }
    }

    /**
     * If [chunk] has no meta.json, rebuild one from its video, frame index
     * and IMU files.
     */
    private fun recoverChunk(ctx: Context, session: File, chunk: File) {
        val metaFile = File(chunk, "meta.json")
        // A zero-length meta.json counts as unfinalized and is overwritten.
        if (metaFile.exists() && metaFile.length() > 0) return // already finalized

        // h265 is preferred over mjpeg; a missing file reports length 0, so it is passed over.
        val video = listOf("video.h265", "video.mjpeg")
            .map { File(chunk, it) }
            .firstOrNull { it.length() > 0 } ?: return          // nothing to save
        val frameIdx = File(chunk, "frames.idx")
        val imuFile    = File(chunk, "imu.imu")
        // Both files start with a header line, which is not a frame or a sample.
        val frames    = (countLines(frameIdx) - 1).coerceAtLeast(0)
        val imuSamples = (countLines(imuFile) - 1).coerceAtLeast(0)

        val meta = JSONObject()
        meta.put("recovered", true)
        meta.put("recovered_note",
            "meta was never finalized (crash/reboot/force-close/power-loss mid-record); rebuilt on next launch")
        meta.put("video_file",  video.name)
        meta.put("video_bytes", video.length())
        meta.put("frames",      frames)
        meta.put("imu_samples", imuSamples)
        // Carry the session's task markers into the rebuilt meta.
        val recTaskType = runCatching { File(session, ".task").readText().trim() }.getOrElse { "" }
        // A session with a task type but no id gets the id "custom", which also sets the final
        // argument to `stamp` to true.
        val recTaskId = runCatching { File(session, ".task_id").readText().trim() }.getOrElse { "" }
            .ifBlank { if (recTaskType.isNotBlank()) "custom" else "" }
        SessionMeta.stamp(meta, ctx, "recovered:${session.name}", null, null,
            imuSamples == 0L, true,
            recTaskType, recTaskId, "", "", recTaskId == "custom")
        metaFile.writeText(meta.toString(2))

        Telemetry.warn("session.recovered", mapOf(
            "session" to session.name,
            "chunk" to chunk.name,
            "frames" to frames,
            "imu_samples" to imuSamples,
            "video_bytes" to video.length(),
        ))
        CrashLog.line(
            "recover",
            "finalized orphan ${session.name}/${chunk.name} (frames=$frames imu=$imuSamples)",
        )
    }

    private fun countLines(f: File): Long {
        if (!f.exists()) return 0
        // An unreadable file counts as zero lines, just like a missing one.
        return try { f.bufferedReader().useLines { it.count().toLong() } } catch (_: Throwable) { 0L }
    }
}
