/*
 * Grades a closed H.265 chunk for the QT verdict. It combines the chunk's counters with a
 * read-back of the first access unit stored on disk. evaluate returns a snapshot of named checks,
 * and the snapshot passes only when every check is ok.
 */
package com.garvano.stereo

import java.io.File
import java.io.RandomAccessFile

/** Health checks run on each closed chunk while the capture mode is TEST. */
object QtPipeline {
    data class CheckResult(val id: String, val ok: Boolean, val detail: String)

    data class QtSnapshot(val checks: List<CheckResult>) {
        val passed: Boolean get() = checks.all { it.ok }
    }

    fun evaluate(dir: File, st: ChunkWriter.ChunkStats): QtSnapshot {
        val au = firstAccessUnit(dir)
        // A chunk counts as decodable only when its first access unit can be read, contains an
        // IDR, and yields codec config data.
        val decodable = au != null && HevcNal.hasIdr(au) && HevcNal.extractCsd(au) != null
        return QtSnapshot(listOf(
            CheckResult("frames_written", st.frames > 0, "${st.frames} frames"),
            CheckResult("opened_on_keyframe", st.openedOnKeyframe, "${st.framesDroppedPreKey} dropped before the first keyframe"),
            CheckResult("video_decodable", decodable, if (au == null) "no first access unit" else "${au.size} B first access unit"),
            CheckResult("imu_present", st.imuSamples > 0, "${st.imuSamples} IMU samples"),
            CheckResult("frame_meta_present", st.frameMetaRows > 0, "${st.frameMetaRows} frame-meta rows"),
            CheckResult("stereo_frame_ids", st.stereoFrameIdMismatches == 0L, "${st.stereoFrameIdMismatches} mismatches"),
            CheckResult("pts_accepted", st.ptsRejected == 0L, "${st.ptsRejected} rejected"),
        ))
    }

    /** The first row of frames.idx gives the first access unit's offset and length in video.h265. */
    private fun firstAccessUnit(dir: File): ByteArray? = runCatching {
        // drop(1) skips the header line. An index with no data rows returns null.
        val row = File(dir, "frames.idx").bufferedReader().useLines { it.drop(1).firstOrNull() } ?: return null
        val cols = row.split(',')
        RandomAccessFile(File(dir, "video.h265"), "r").use { f ->
            ByteArray(cols[4].toInt()).also { f.seek(cols[3].toLong()); f.readFully(it) }
        }
    }.getOrNull()
}
