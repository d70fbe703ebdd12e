/*
 * Drives the USB readers against ArielCamera, which UsbBench attaches before each test and removes
 * after it. One test streams H.265 through UsbVideo. One reads IMU samples, frame metadata and
 * firmware through ImuReader and sets gain. One reads the calibration blob and converts it to
 * JSON. Results arrive through callbacks into synchronized lists and are polled with Rig.await.
 */
package com.garvano.stereo

import android.content.Context
import android.hardware.usb.UsbManager
import com.garvano.stereo.stubs.ArielCamera
import com.garvano.stereo.stubs.UsbBench
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** The camera's USB pieces, each on the stand-in Ariel camera. */
@RunWith(RobolectricTestRunner::class)
class ArielUsbTest {
    private val cam = ArielCamera()
    /**
     * Lazy so the device is opened only after plugIn has attached it.
     */
    private val conn by lazy { (Rig.app.getSystemService(Context.USB_SERVICE) as UsbManager).openDevice(cam.device) }

    @Before fun plugIn() = UsbBench.plugIn(cam)
    @After fun unplug() = UsbBench.unplug(cam)

    @Test fun usbVideoNegotiatesH265AndDeliversAccessUnits() {
        val states = Collections.synchronizedList(mutableListOf<String>())
        val aus = Collections.synchronizedList(mutableListOf<Pair<ByteArray, Long>>())
        val video = UsbVideo(conn, cam.device, { ok, detail -> states.add("$ok $detail") }) { au, _, pts, _ -> aus.add(au to pts) }
        assertTrue(video.start())
        Rig.await("40 access units") { aus.size >= 40 }
        video.stop()
        // Exactly one state callback is expected: success, with the chosen format and frame size.
        assertEquals(listOf("true H265 1920x1080"), states)
        assertEquals(1_000_000, video.clockHz)
        // The stream must start on an IRAP access unit and must later carry non-IRAP ones too.
        assertTrue(VideoSink.isIrap(aus[0].first))
        assertTrue(aus.any { !VideoSink.isIrap(it.first) })
        val metas = aus.map { FrameUserData.parse(it.first)!! }
        // Consecutive frame ids, and each access unit's UVC pts is its SEI's VPSS pts.
        assertEquals((0 until metas.size).map { metas[0].frameId + it }, metas.map { it.frameId })
        assertEquals(aus.map { it.second }, metas.map { it.leftVpssPtsUs })
    }

    @Test fun imuReaderGetsSamplesFrameMetaAndFirmware() {
        val samples = Collections.synchronizedList(mutableListOf<ImuSample>())
        val metas = Collections.synchronizedList(mutableListOf<YctcBridge.FrameMeta>())
        var raw = 0L
        // 5_000_000 is the exposure handed to the reader, and the camera must end up reporting it
        // as exposureNs. The first callback adds each byte count into raw.
        val reader = ImuReader(conn, cam.device, 5_000_000, { _, n -> raw += n }, { samples.add(it) }, { m, _ -> metas.add(m) })
        assertTrue(reader.start())
        // Waits for 200 samples, 5 frame-meta records and a firmware reply before changing gain.
        Rig.await("IMU and frame meta") { samples.size >= 200 && metas.size >= 5 && reader.fw != null }
        assertTrue(reader.setGain(2048))
        Rig.await("gain") { cam.gain == 2048 }
        reader.stop()
        assertEquals(5_000_000, cam.exposureNs)
        assertEquals(mapOf(0x4F to 0x2F, 0x50 to 0x4F), cam.registers)
        assertEquals("1.4.2", reader.fw!!.code)
        assertEquals(1.0f, samples[0].az, 0.01f)
        // Sensor timestamps must rise strictly from each sample to the next. The first frame meta
        // holds samples for sensors 0 and 1, and consecutive metas carry consecutive frame ids.
        assertTrue(samples.zipWithNext().all { (a, b) -> b.sensorTs > a.sensorTs })
        assertEquals(listOf(0, 1), metas[0].samples.map { it.sensorIdx })
        assertEquals(metas[0].samples[0].frameId + 1, metas[1].samples[0].frameId)
        assertEquals(0L, reader.crcErrors)
        assertTrue(raw > 0)
    }

    @Test fun calibrationIsReadAndTurnedIntoJson() {
        val blob = CalibrationReader.read(conn, cam.device)
        assertNotNull(blob)
        // The blob must match the camera's calibration byte for byte before it is parsed.
        assertEquals(cam.calibration.toList(), blob!!.toList())
        val json = JSONObject(CalibrationParser.toJson(blob)!!)
        assertEquals(cam.fx, json.getJSONObject("camera").getJSONArray("intrinsics_fx_fy_cx_cy").getDouble(0), 1e-9)
        assertEquals(cam.baselineMm, json.getJSONObject("stereo").getDouble("baseline_mm"), 1e-9)
        assertEquals("pinhole_radtan", json.getString("distortion_model"))
    }
}
