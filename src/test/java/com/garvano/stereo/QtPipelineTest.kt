package com.garvano.stereo

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QtPipelineTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun stats(frames: Long, imu: Long, onKey: Boolean) = ChunkWriter.ChunkStats(
        0, true, 0, 0, frames, 0, 0, 0, 4000, imu, frames, frames, 0, frames * 2, 0, 0, 1, 1, 2, onKey, frames, 4000, imu)

    @Test fun chunkWithoutImuOrKeyframeFailsExactlyThoseChecks() {
        // A trailing picture (NAL type 1) only: no parameter sets, no IDR.
        val au = byteArrayOf(0, 0, 0, 1, 0x02, 0x01, 0x55, 0x66, 0x77)
        File(tmp.root, "video.h265").writeBytes(au + au)
        File(tmp.root, "frames.idx").writeText("${VideoSink.IDX_HEADER}\n0,1,-1,0,${au.size},-1,-1,-1,-1,-1,-1,-1,-1\n")
        val snap = QtPipeline.evaluate(tmp.root, stats(frames = 2, imu = 0, onKey = false))
        assertFalse(snap.passed)
        assertEquals(setOf("opened_on_keyframe", "video_decodable", "imu_present"), snap.checks.filter { !it.ok }.map { it.id }.toSet())
    }

    @Test fun captureModeIsKeptAcrossLaunchesAndUnknownReadsStandard() {
        assertEquals(CaptureMode.STANDARD, CaptureModeStore.load(Rig.app))
        CaptureModeStore.save(Rig.app, CaptureMode.TEST)
        assertEquals(CaptureMode.TEST, CaptureModeStore.load(Rig.app))
        Rig.app.getSharedPreferences("capture_mode", Context.MODE_PRIVATE).edit().putString("mode", "FAST").commit()
        assertEquals(CaptureMode.STANDARD, CaptureModeStore.load(Rig.app))
    }
}
