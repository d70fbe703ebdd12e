package com.garvano.stereo

import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import com.garvano.stereo.stubs.NoriCamera
import com.garvano.stereo.stubs.UsbBench
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class NoriTest {
    @get:Rule val tmp = TemporaryFolder()
    private val cam = NoriCamera()

    @Before fun setUp() = Rig.reset()

    @Test fun sinkIndexCutsTheVideoBackIntoTheSameJpegs() {
        val frames = listOf(byteArrayOf(-1, -40, 1, 2, -1, -39), byteArrayOf(-1, -40, 7, -1, -39), byteArrayOf(-1, -40, -1, -39))
        val sink = NoriMjpegSink(tmp.root)
        frames.forEachIndexed { i, f -> sink.writeFrame(ByteBuffer.wrap(f), 1000L * i) }
        sink.close()
        assertEquals(3L, sink.framesWritten)
        assertEquals(frames.sumOf { it.size }.toLong(), sink.bytesWritten)
        val video = File(tmp.root, "video.mjpeg").readBytes()
        val rows = File(tmp.root, "frames.idx").readLines()
        assertEquals(NoriMjpegSink.IDX_HEADER, rows[0])
        val cut = rows.drop(1).map { it.split(',') }.map { video.copyOfRange(it[2].toInt(), it[2].toInt() + it[3].toInt()).toList() }
        assertEquals(frames.map { it.toList() }, cut)
    }

    @Test fun attachedNoriCameraRecordsMjpeg() {
        val svc = Rig.connect(cam)
        assertEquals("MJPG 1920x1080", RecorderState.snapshot().videoFormat)
        val session = Rig.record(svc, 1.5)
        assertEquals(OperatorAlert.SAVED, Rig.lastAlert)
        UsbBench.unplug(cam)
        Rig.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
        Rig.await("detached") { Rig.lastAlert == OperatorAlert.DEVICE_DISCONNECTED }
        assertEquals(RecorderState.Phase.IDLE, RecorderState.snapshot().phase)
        svc.destroy()
        val chunk = File(session, "chunk_000000")
        val rows = File(chunk, "frames.idx").readLines().drop(1).map { it.split(',') }
        assertTrue(rows.size >= 20)
        val video = File(chunk, "video.mjpeg").readBytes()
        val first = video.copyOf(rows[0][3].toInt())
        assertNotNull(BitmapFactory.decodeByteArray(first, 0, first.size))
        val meta = JSONObject(File(chunk, "meta.json").readText())
        assertEquals(rows.size, meta.getInt("frames"))
        assertTrue(meta.getBoolean("imu_missing"))
    }

    @Test fun refusedPermissionIsReported() {
        UsbBench.plugIn(cam, permission = false)
        val states = mutableListOf<String>()
        NoriUvcCamera(Rig.app, cam.device, 1920, 1080, { ok, d -> states.add("$ok $d") }, { _, _ -> }, PreviewSurfaceProvider).start()
        assertEquals(listOf("false USB permission cancelled"), states)
        UsbBench.unplug(cam)
    }
}
