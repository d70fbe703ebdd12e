/*
 * Stand-in for the Ariel stereo camera (no device can be had here), plugged in through UsbBench.
 * Everything it sends is computed from its own state:
 *  - VideoControl with a Processing Unit (GET_MIN/MAX/CUR/DEF, SET_CUR) and the calibration
 *    extension unit 0x0A (INFO / COMMAND / TRANSFER, a generated "ZXCZ" blob with CRC32 and CRC16);
 *  - VideoStreaming with a bulk IN endpoint and one H.265 1920x1080 frame-based format: after
 *    probe/commit it streams UVC payloads of generated access units at 30 a second (parameter sets
 *    and an IDR every second), each with a prefix SEI user-data message (frame ids, VPSS pts, exposure);
 *  - a CDC-ACM pair speaking "SY" frames: acks, FW_VERSION, BYPASS registers, and after START
 *    IMU packets (500 samples a second, batched) and FRAME_META matching the video's SEI.
 */
package com.garvano.stereo.stubs

import android.hardware.usb.UsbEndpoint
import com.garvano.stereo.YctcBridge
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.zip.CRC32

class ArielCamera(name: String = "/dev/bus/usb/001/002") : SimulatedCamera(name, "ARL0001") {
    companion object {
        const val PU_ID = 2
        const val XU_ID = 0x0A
        const val PAYLOAD = 16384
        const val FRAME_US = 33_333L
        const val SAMPLE_US = 2_000L
        private const val VS_IF = 1
        private const val COMM_IF = 2
        const val EP_VIDEO = 0x81
        const val EP_ACM_IN = 0x82
        const val EP_ACM_OUT = 0x02
    }

    /** A Processing Unit control: range, default and current value. */
    class Pu(val bit: Int, val min: Int, val max: Int, val def: Int, var cur: Int = def)

    val pu = linkedMapOf(
        0x02 to Pu(0, -64, 64, 0),      // brightness
        0x03 to Pu(1, 0, 100, 50),      // contrast
        0x07 to Pu(3, 0, 100, 60),      // saturation
        0x08 to Pu(4, 0, 255, 128),     // sharpness
    )
    @Volatile var gain = 0
    @Volatile var exposureNs = 0
    val registers = mutableMapOf<Int, Int>()
    val fx = 1012.5
    val baselineMm = 63.4

    override val interfaces = listOf(
        iface(0, 14, 1),
        iface(VS_IF, 14, 2, UsbEndpoint(EP_VIDEO, 0x02, 512, 0)),
        iface(COMM_IF, 2, 2, UsbEndpoint(0x84, 0x03, 16, 16)),
        iface(3, 10, 0, UsbEndpoint(EP_ACM_IN, 0x02, 512, 0), UsbEndpoint(EP_ACM_OUT, 0x02, 512, 0)),
    )

    override val descriptors: ByteArray = ByteArrayOutputStream().apply {
        write(bytes(9, 2, 0, 0, 4, 1, 0, 0x80, 250))
        write(bytes(9, 4, 0, 0, 0, 14, 1, 0, 0))
        write(bytes(13, 0x24, 0x01, 0x10, 0x01, 0x33, 0, 0x80, 0x8D, 0x5B, 0, 1, VS_IF))
        write(bytes(18, 0x24, 0x02, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0))
        val bm = pu.values.fold(0) { b, c -> b or (1 shl c.bit) }
        write(bytes(11, 0x24, 0x05, PU_ID, 1, 0, 0, 2, bm and 0xFF, bm shr 8, 0))
        write(bytes(9, 4, VS_IF, 0, 1, 14, 2, 0, 0))
        write(bytes(7, 5, EP_VIDEO, 2, 0, 2, 0))
        write(bytes(14, 0x24, 0x01, 1, 0, 0, EP_VIDEO, 0, 3, 0, 0, 0, 1, 0))
        write(bytes(28, 0x24, 0x10, 1, 1, 'H'.code, '2'.code, '6'.code, '5'.code, 0, 0, 0x10, 0, 0x80, 0, 0, 0xAA,
            0, 0x38, 0x9B, 0x71, 0, 1, 16, 9, 0, 0, 1))
        write(bytes(30, 0x24, 0x11, 1, 0) + le(1920, 2) + le(1080, 2) + le(8_000_000, 4) + le(40_000_000, 4) +
            le(FRAME_US.toInt() * 10, 4) + bytes(1) + le(0, 4) + le(FRAME_US.toInt() * 10, 4))
        write(bytes(9, 4, COMM_IF, 0, 1, 2, 2, 1, 0))
        write(bytes(9, 4, 3, 0, 2, 10, 0, 0, 0))
    }.toByteArray()

    /** 64-byte header (magic, model, lens model) and 112 little-endian doubles. */
    val calibration: ByteArray = ByteBuffer.allocate(64 + 112 * 8).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("ZXCZ".toByteArray())
        position(16); put("ARIEL-S1".toByteArray())
        position(32); put("pinhole".toByteArray())
        position(64)
        val k = doubleArrayOf(fx, 0.0, 960.0, 0.0, fx, 540.0, 0.0, 0.0, 1.0)
        val dist = doubleArrayOf(-0.12, 0.03, 0.0004, -0.0002, 0.001, 0.0, 0.0, 0.0)
        val eye = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
        val p1 = doubleArrayOf(fx, 0.0, 960.0, 0.0, 0.0, fx, 540.0, 0.0, 0.0, 0.0, 1.0, 0.0)
        val p2 = p1.copyOf().also { it[3] = -fx * baselineMm }
        val q = doubleArrayOf(1.0, 0.0, 0.0, -960.0, 0.0, 1.0, 0.0, -540.0, 0.0, 0.0, 0.0, fx, 0.0, 0.0, 1 / baselineMm, 0.0)
        val metrics = doubleArrayOf(0.21, 0.18, 0.19, 42.0, baselineMm, 0.05, -0.02, 0.01)
        for (a in listOf(k, dist, k, dist, eye, doubleArrayOf(-baselineMm, 0.1, 0.2), eye, eye, p1, p2, q, metrics)) {
            a.forEach { putDouble(it) }
        }
    }.array()

    // ---- VideoStreaming state ----
    private val probe = ByteArray(34)
    @Volatile private var streamFrom = -1L
    private var needKey = true
    private val payloads = ArrayDeque<ByteArray>()
    private var fid = 0

    // ---- CDC-ACM state ----
    private val parser = YctcBridge.Parser()
    private val acmOut = ByteArrayOutputStream()
    private var imuStreaming = false
    private var metaStreaming = false
    private var nextSampleUs = 0L
    private var nextMetaFrame = 0L
    private var xuOffset = 0
    private var xuLength = 0

    /** The sensor clock, µs since the camera was built; frame n is exposed at n * FRAME_US. */
    private val t0 = System.nanoTime()
    private fun nowUs() = (System.nanoTime() - t0) / 1000

    override fun reset() {
        synchronized(payloads) { payloads.clear(); streamFrom = -1 }
        synchronized(acmOut) { acmOut.reset(); imuStreaming = false; metaStreaming = false }
    }

    override fun control(requestType: Int, request: Int, value: Int, index: Int, buf: ByteArray?, len: Int): Int {
        val iface = index and 0xFF
        val unit = index shr 8
        val get = requestType and 0x80 != 0
        return when {
            iface == VS_IF -> streaming(get, value shr 8, buf, len)
            iface == COMM_IF -> len
            unit == PU_ID -> processingUnit(request, value shr 8, buf, len)
            unit == XU_ID -> extensionUnit(get, value shr 8, buf, len)
            else -> -1
        }
    }

    private fun streaming(get: Boolean, selector: Int, buf: ByteArray?, len: Int): Int {
        if (buf == null || len > 34) return -1
        if (get) { probe.copyInto(buf, 0, 0, len); return len }
        buf.copyInto(probe, 0, 0, len)
        if (selector == 1) {
            // The device fills in what it will send: frame size, payload size, 1 MHz clock.
            le(1920 * 1080).copyInto(probe, 18)
            le(PAYLOAD).copyInto(probe, 22)
            le(1_000_000).copyInto(probe, 26)
        } else if (selector == 2) {
            synchronized(payloads) { payloads.clear(); streamFrom = nowUs() / FRAME_US + 1; needKey = true }
        }
        return len
    }

    private fun processingUnit(request: Int, selector: Int, buf: ByteArray?, len: Int): Int {
        val c = pu[selector] ?: return -1
        if (buf == null || len < 1) return -1
        if (request == 0x01) {
            val v = (buf[0].toInt() and 0xFF) or (if (len > 1) buf[1].toInt() shl 8 else 0)
            c.cur = if (c.min < 0) v.toShort().toInt() else v and 0xFFFF
            return len
        }
        val v = when (request) { 0x81 -> c.cur; 0x82 -> c.min; 0x83 -> c.max; 0x87 -> c.def; else -> return -1 }
        le(v, len).copyInto(buf)
        return len
    }

    private fun extensionUnit(get: Boolean, selector: Int, buf: ByteArray?, len: Int): Int {
        if (buf == null) return -1
        when {
            get && selector == 2 -> {
                val crc = CRC32().apply { update(calibration) }.value
                (le(1, 2) + le(1, 2) + le(crc.toInt()) + le(calibration.size) + ByteArray(4)).copyInto(buf)
            }
            !get && selector == 4 -> {
                if (buf[0].toInt() != 0x05) return -1
                xuOffset = ByteBuffer.wrap(buf, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
                xuLength = buf[12].toInt() and 0xFF
            }
            get && selector == 3 -> {
                val n = minOf(xuLength, 48, calibration.size - xuOffset).coerceAtLeast(0)
                val data = calibration.copyOfRange(xuOffset, xuOffset + n)
                (ByteArray(4) + le(xuOffset) + le(n, 2) + le(YctcBridge.crc16(data), 2) + data).copyInto(buf)
            }
            else -> return -1
        }
        return len
    }

    override fun bulk(endpoint: Int, buf: ByteArray, offset: Int, len: Int, timeoutMs: Int): Int = when (endpoint) {
        EP_VIDEO -> readVideo(buf, offset, len, timeoutMs)
        EP_ACM_IN -> readAcm(buf, offset, len, timeoutMs)
        EP_ACM_OUT -> { writeAcm(buf.copyOfRange(offset, offset + len)); len }
        else -> -1
    }

    // ---------------- video ----------------

    private fun readVideo(buf: ByteArray, offset: Int, len: Int, timeoutMs: Int): Int {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (attached) {
            synchronized(payloads) {
                if (streamFrom >= 0 && payloads.isEmpty()) {
                    // Each frame leaves the encoder one frame time after its exposure.
                    if (nowUs() / FRAME_US - 1 >= streamFrom) {
                        payloads.addAll(packetize(accessUnit(streamFrom, needKey), streamFrom))
                        needKey = false
                        streamFrom++
                    }
                }
                payloads.pollFirst()?.let { p ->
                    val n = minOf(p.size, len)
                    p.copyInto(buf, offset, 0, n)
                    return n
                }
            }
            if (System.nanoTime() > deadline) return -1
            Thread.sleep(2)
        }
        return -1
    }

    /** One access unit: parameter sets and an IDR every 30 frames and on the first, else a trailing picture. */
    private fun accessUnit(n: Long, first: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        val key = first || n % 30 == 0L
        if (key) {
            nal(out, 32, filler(24, n))
            nal(out, 33, filler(40, n))
            nal(out, 34, filler(8, n))
        }
        val sei = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x43544359).putShort(1).putShort(0)
            .putLong(ptsUs(n)).putLong(ptsUs(n))
            .putInt(exposureNs / 1000).putInt(exposureNs / 1000)
            .putInt(n.toInt()).putInt(n.toInt()).array()
        nal(out, 39, byteArrayOf(240.toByte(), 48) + sei + byteArrayOf(0x80.toByte()))
        nal(out, if (key) 19 else 1, filler(if (key) 40_000 else 6_000, n))
        return out.toByteArray()
    }

    fun ptsUs(frame: Long) = 1_000_000L + frame * FRAME_US

    private fun nal(out: ByteArrayOutputStream, type: Int, rbsp: ByteArray) {
        out.write(bytes(0, 0, 0, 1, type shl 1, 1))
        // Emulation prevention: no 00 00 0x (x <= 3) inside a NAL unit.
        var zeros = 0
        for (b in rbsp) {
            if (zeros >= 2 && (b.toInt() and 0xFF) <= 3) { out.write(3); zeros = 0 }
            out.write(b.toInt())
            zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
    }

    private fun filler(size: Int, n: Long) = ByteArray(size) { (((it * 31 + n) % 254) + 1).toByte() }

    private fun packetize(au: ByteArray, n: Long): List<ByteArray> {
        fid = fid xor 1
        val pts = ptsUs(n)
        val room = PAYLOAD - 12
        return (0 until au.size step room).map { off ->
            val end = minOf(au.size, off + room)
            val info = 0x80 or 0x08 or 0x04 or fid or (if (end == au.size) 0x02 else 0)
            bytes(12, info) + le(pts.toInt()) + ByteArray(6) + au.copyOfRange(off, end)
        }
    }

    // ---------------- CDC-ACM bridge ----------------

    private fun writeAcm(bytes: ByteArray) {
        for (m in parser.feed(bytes, bytes.size)) {
            val p = ByteBuffer.wrap(m.payload).order(ByteOrder.LITTLE_ENDIAN)
            when (m.type) {
                YctcBridge.T_PWM_EXPOSURE -> {
                    exposureNs = p.getInt(0)
                    send(YctcBridge.T_PWM_EXPOSURE, le(exposureNs) + le(exposureNs / 2), m.seq)
                }
                YctcBridge.T_GAIN -> { gain = p.getInt(0); send(YctcBridge.T_GAIN, le(gain), m.seq) }
                YctcBridge.T_BYPASS_WR -> {
                    registers[m.payload[2].toInt() and 0xFF] = m.payload[4].toInt() and 0xFF
                    send(YctcBridge.T_BYPASS_WR, ByteArray(0), m.seq)
                }
                YctcBridge.T_BYPASS_RD -> {
                    val reg = m.payload[2].toInt() and 0xFF
                    send(YctcBridge.T_BYPASS_RD, m.payload.copyOf(5).also { it[4] = (registers[reg] ?: 0).toByte() }, m.seq)
                }
                YctcBridge.T_FW_VERSION -> {
                    val parts = listOf("1.4.2", "ariel-bridge", "release").map { it.toByteArray() }
                    send(YctcBridge.T_FW_VERSION, parts.fold(ByteArray(0)) { a, s -> a + le(s.size, 2) } + parts.reduce { a, b -> a + b }, m.seq)
                }
                YctcBridge.T_START -> synchronized(acmOut) {
                    val mask = m.payload[0].toInt()
                    imuStreaming = mask and YctcBridge.STREAM_IMU != 0
                    metaStreaming = mask and YctcBridge.STREAM_FRAME_META != 0
                    nextSampleUs = nowUs()
                    nextMetaFrame = nowUs() / FRAME_US + 1
                    send(YctcBridge.T_START, bytes(mask), m.seq)
                }
                YctcBridge.T_STOP -> synchronized(acmOut) { imuStreaming = false; metaStreaming = false }
            }
        }
    }

    private fun send(type: Int, payload: ByteArray, seq: Int) = synchronized(acmOut) {
        acmOut.write(YctcBridge.frame(type, payload, seq, 0))
    }

    private fun readAcm(buf: ByteArray, offset: Int, len: Int, timeoutMs: Int): Int {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (attached) {
            synchronized(acmOut) {
                produceTelemetry()
                if (acmOut.size() > 0) {
                    val all = acmOut.toByteArray()
                    val n = minOf(all.size, len)
                    all.copyInto(buf, offset, 0, n)
                    acmOut.reset(); acmOut.write(all, n, all.size - n)
                    return n
                }
            }
            if (System.nanoTime() > deadline) return -1
            Thread.sleep(5)
        }
        return -1
    }

    /** Due IMU batches (every 50 ms) and one FRAME_META per exposed frame. */
    private fun produceTelemetry() {
        val now = nowUs()
        while (metaStreaming && nextMetaFrame * FRAME_US <= now) {
            val n = nextMetaFrame++
            val rec = { sensor: Int -> bytes(sensor, sensor, 0, 0) + le(n.toInt()) + le8(ptsUs(n)) }
            send(YctcBridge.T_FRAME_META, le(n.toInt()) + le(2, 2) + ByteArray(2) + rec(0) + rec(1), 0)
        }
        if (imuStreaming && now - nextSampleUs >= 25 * SAMPLE_US) {
            val count = ((now - nextSampleUs) / SAMPLE_US).toInt().coerceAtMost(100)
            val ts = (0 until count).map { nextSampleUs + it * SAMPLE_US }
            nextSampleUs += count * SAMPLE_US
            val wobble = { t: Long, a: Double -> (a * Math.sin(t / 200_000.0)).toInt() }
            val gyro = ts.map { le(wobble(it, 300.0), 2) + le(wobble(it, -200.0), 2) + le(40, 2) + ByteArray(4) + le8(it) }
            val acc = ts.map { le(wobble(it, 400.0), 2) + le(-120, 2) + le(8192, 2) + ByteArray(4) + le8(it) }
            val head = ByteArray(20) + le(count, 2) + le(count, 2)
            send(YctcBridge.T_IMU, (listOf(head) + gyro + acc).reduce { a, b -> a + b }, 0)
        }
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun le(v: Int, n: Int = 4) = ByteArray(n) { (v shr (8 * it)).toByte() }
    private fun le8(v: Long) = ByteArray(8) { (v shr (8 * it)).toByte() }
}
