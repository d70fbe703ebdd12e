/*
 * Builds outgoing SY frames and splits an incoming byte stream back into checked messages, then
 * decodes the firmware-version, frame-metadata and IMU payloads. Each builder packs its payload
 * little-endian and passes it to frame, which adds the 10-byte header and the trailing CRC. Parser
 * keeps unconsumed bytes between feed calls, so one instance must serve one continuous stream. Its
 * messages' payloads go to the matching decode function, chosen by the message type.
 */
package com.garvano.stereo

/**
 * SY framing over YCTC.
 * frame(): "SY"<ver><type><flags><seq 2><len 2><reserved 1><payload><CRC16 lo><CRC16 hi>
 * CRC16 is Modbus style (init 0xFFFF, poly 0xA001) over header and payload.
 */
object YctcBridge {

    const val MAGIC0 = 0x53
    const val MAGIC1 = 0x59
    const val VER = 0x03

    /**
     * Message type codes written into header byte 3; Parser reports the same byte back as
     * Msg.type.
     */
    const val T_START = 0x01
    const val T_STOP = 0x02
    const val T_BYPASS_RD = 0x06
    const val T_BYPASS_WR = 0x07
    const val T_FW_VERSION = 0x08
    const val T_PWM_EXPOSURE = 0x0B
    const val T_FRAME_META = 0x09
    const val T_IMU = 0x04
    const val T_MAG = 0x05
    const val T_ERROR = 0x0A
    const val T_GAIN = 0x0C

    /**
     * Single-bit masks that can be OR-ed together, e.g. STREAM_IMU or STREAM_FRAME_META gives
     * 0x05.
     */
    const val STREAM_IMU = 0x01
    const val STREAM_MAG = 0x02
    const val STREAM_FRAME_META = 0x04

    const val SENSOR_IMU = 1
    const val SENSOR_MAG = 2

    /**
     * Converts raw signed 16-bit counts to units: 16384 raw gives 2.0 from ACC_SCALE and 500.0
     * from GYR_SCALE.
     */
    const val ACC_SCALE = 4.0f / 32768.0f
    const val GYR_SCALE = 1000.0f / 32768.0f
    const val GAIN_UNITY = 1024

    /**
     * Processes bytes LSB-first: each byte is XOR-ed into the low bits, then eight right shifts
     * apply 0xA001 whenever a 1 bit falls out. Only the first len bytes count, which lets Parser
     * skip the two CRC bytes at the end of a frame.
     */
    fun crc16(data: ByteArray, len: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in 0 until len) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                val b = crc and 1
                crc = crc ushr 1
                if (b != 0) crc = crc xor 0xA001
            }
        }
        return crc and 0xFFFF
    }

    /**
     * Multi-byte header fields are little-endian, e.g. seq 0x1234 is stored as 0x34 then 0x12; seq
     * and payload size keep only their low 16 bits.
     */
    fun frame(type: Int, payload: ByteArray = ByteArray(0), seq: Int = 1, flags: Int = 0): ByteArray {
        val body = ByteArray(10 + payload.size)
        body[0] = MAGIC0.toByte()
        body[1] = MAGIC1.toByte()
        body[2] = VER.toByte()
        body[3] = type.toByte()
        body[4] = flags.toByte()
        body[5] = (seq and 0xFF).toByte()
        body[6] = ((seq ushr 8) and 0xFF).toByte()
        body[7] = (payload.size and 0xFF).toByte()
        body[8] = ((payload.size ushr 8) and 0xFF).toByte()
        body[9] = 0   // reserved
        System.arraycopy(payload, 0, body, 10, payload.size)
        // The CRC covers header and payload and is appended low byte first, the order Parser reads
        // it back in.
        val crc = crc16(body, body.size)
        return body + byteArrayOf((crc and 0xFF).toByte(), ((crc ushr 8) and 0xFF).toByte())
    }

    /**
     * The payload is the stream mask in its first byte followed by three zero bytes.
     */
    fun startFrame(streamMask: Int, seq: Int) =
        frame(T_START, byteArrayOf(streamMask.toByte(), 0, 0, 0), seq, 0)

    fun stopFrame(seq: Int) = frame(T_STOP, ByteArray(0), seq, 0)

    fun fwVersionFrame(seq: Int) = frame(T_FW_VERSION, ByteArray(0), seq, 0)

    // exposure: UINT32 LE frame time in ns, padded to an 8-byte payload
    fun pwmExposureFrame(exposureNs: Int, seq: Int): ByteArray {
        // The exposure goes in bytes 0-3, e.g. 10000000 ns is written 80 96 98 00; bytes 4-7 stay
        // zero.
        val p = ByteArray(8)
        p[0] = (exposureNs and 0xFF).toByte()
        p[1] = ((exposureNs ushr 8) and 0xFF).toByte()
        p[2] = ((exposureNs ushr 16) and 0xFF).toByte()
        p[3] = ((exposureNs ushr 24) and 0xFF).toByte()
        return frame(T_PWM_EXPOSURE, p, seq, 0)
    }

    // systemGain: UINT32 LE (GAIN_UNITY = unity)
    fun gainFrame(sysGain: Int, seq: Int): ByteArray {
        // GAIN_UNITY (1024) is written as 00 04 00 00.
        val p = ByteArray(4)
        p[0] = (sysGain and 0xFF).toByte()
        p[1] = ((sysGain ushr 8) and 0xFF).toByte()
        p[2] = ((sysGain ushr 16) and 0xFF).toByte()
        p[3] = ((sysGain ushr 24) and 0xFF).toByte()
        return frame(T_GAIN, p, seq, 0)
    }

    /**
     * Fixed 36-byte layout: sensor, bank, register, data length, then up to 32 data bytes, with
     * unused bytes left zero.
     */
    private fun bypassPayload(sensor: Int, bank: Int, reg: Int, data: ByteArray): ByteArray {
        val p = ByteArray(36)
        p[0] = sensor.toByte()
        p[1] = bank.toByte()
        p[2] = reg.toByte()
        p[3] = data.size.toByte()
        System.arraycopy(data, 0, p, 4, data.size.coerceAtMost(32))
        return p
    }

    fun bypassWriteFrame(sensor: Int, bank: Int, reg: Int, data: ByteArray, seq: Int) =
        frame(T_BYPASS_WR, bypassPayload(sensor, bank, reg, data), seq, 0)

    /**
     * The read request reuses the write layout, with len zero bytes standing in for the data so
     * that byte 3 carries the length.
     */
    fun bypassReadFrame(sensor: Int, bank: Int, reg: Int, len: Int, seq: Int) =
        frame(T_BYPASS_RD, bypassPayload(sensor, bank, reg, ByteArray(len)), seq, 0)

    data class Msg(val type: Int, val seq: Int, val flags: Int, val payload: ByteArray)

    class Parser {
        @Volatile var crcErrors = 0L; private set
        @Volatile var framesTotal = 0L; private set
        // Holds received bytes that do not yet form a whole frame, so a frame split across two
        // feed calls is still found.
        private val buf = ArrayList<Byte>(4096)

        // Reads only the first n bytes of data and returns every complete frame found, possibly
        // none.
        fun feed(data: ByteArray, n: Int): List<Msg> {
            for (i in 0 until n) buf.add(data[i])
            val out = ArrayList<Msg>()
            while (true) {
                // resync to "SY"; without a match all but the last byte are dropped
                var start = 0
                while (start + 1 < buf.size) {
                    if ((buf[start].toInt() and 0xFF) == MAGIC0 && (buf[start + 1].toInt() and 0xFF) == MAGIC1) break
                    start++
                }
                if (start > 0) repeat(start) { buf.removeAt(0) }
                // Ten bytes are needed before the length field at offsets 7-8 can be read.
                if (buf.size < 10) break
                val len = (buf[7].toInt() and 0xFF) or ((buf[8].toInt() and 0xFF) shl 8)
                // A whole frame is the 10-byte header, len payload bytes and the 2-byte CRC, e.g.
                // len 4 needs 16 bytes.
                val total = 8 + 2 + len + 2
                if (buf.size < total) break
                val frameBytes = ByteArray(total) { buf[it] }
                repeat(total) { buf.removeAt(0) }
                val crcGot = (frameBytes[8 + 2 + len].toInt() and 0xFF) or
                    ((frameBytes[8 + 2 + len + 1].toInt() and 0xFF) shl 8)
                // framesTotal also counts frames that then fail the CRC; a frame that fails is
                // dropped whole and the scan goes on after it.
                framesTotal++
                if (crc16(frameBytes, frameBytes.size - 2) != crcGot) { crcErrors++; continue }
                val seq = (frameBytes[5].toInt() and 0xFF) or ((frameBytes[6].toInt() and 0xFF) shl 8)
                val payload = frameBytes.copyOfRange(8 + 2, 8 + 2 + len)
                out.add(Msg(frameBytes[3].toInt() and 0xFF, seq, frameBytes[4].toInt() and 0xFF, payload))
            }
            return out
        }
    }

    private fun i16(b: ByteArray, o: Int): Int {
        val v = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
        // Turns the unsigned value into a signed one, e.g. bytes FF FF give 65535 and then -1.
        return if (v >= 0x8000) v - 0x10000 else v
    }

    private fun u16(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, o: Int): Long {
        var r = 0L
        for (k in 0 until 4) r = r or ((b[o + k].toLong() and 0xFF) shl (8 * k))
        return r
    }

    private fun u64(b: ByteArray, o: Int): Long {
        var r = 0L
        for (k in 0 until 8) r = r or ((b[o + k].toLong() and 0xFF) shl (8 * k))
        return r
    }

    // Three UINT16 LE lengths (code, name, buildType) followed by the
    // ASCII strings packed back to back.
    data class FwVersion(val code: String, val name: String, val buildType: String)

    fun decodeFwVersion(payload: ByteArray): FwVersion? {
        /**
         * Cuts off leading and trailing spaces, control characters and NUL bytes inside each
         * field.
         */
        fun str(off: Int, len: Int): String =
            String(payload, off, len, Charsets.US_ASCII).trim { it <= ' ' || it == '\u0000' }
        if (payload.size < 6) return null
        val codeLen = u16(payload, 0)
        val nameLen = u16(payload, 2)
        val buildTypeLen = u16(payload, 4)
        /**
         * Example: lengths 3, 5 and 7 put name at offset 9 and buildType at 14, so the payload
         * needs at least 21 bytes.
         */
        val nameOff = 6 + codeLen
        val buildTypeOff = nameOff + nameLen
        if (payload.size < buildTypeOff + buildTypeLen) return null
        return FwVersion(str(6, codeLen), str(nameOff, nameLen), str(buildTypeOff, buildTypeLen))
    }

    // Frame metadata: a UINT32 generation and up to FM_MAX_SAMPLES per-sensor frame records
    data class FrameMetaSample(
        val sensorIdx: Int, val viPipe: Int,
        val frameId: Long, val framePtsUs: Long
    )

    data class FrameMeta(val generation: Long, val samples: List<FrameMetaSample>)

    private const val FM_HEAD = 8   // generation UINT32 + count UINT16 + pad
    private const val FM_REC = 16   // sensorIdx u8 + viPipe u8 + pad + frameId UINT32 + pts UINT64
    private const val FM_MAX_SAMPLES = 16

    /**
     * The generation is read from offset 0 and the count from offset 4, and each record starts at
     * 8 plus 16 times its index.
     */
    fun decodeFrameMeta(payload: ByteArray): FrameMeta? {
        if (payload.size < FM_HEAD) return null
        val count = u16(payload, 4)
        // A count of zero or above 16, or too few bytes for the stated count, gives null; e.g.
        // count 2 needs 40 bytes.
        if (count <= 0 || count > FM_MAX_SAMPLES || payload.size < FM_HEAD + count * FM_REC) return null
        val samples = ArrayList<FrameMetaSample>(count)
        for (i in 0 until count) {
            val o = FM_HEAD + i * FM_REC
            samples.add(
                FrameMetaSample(
                    sensorIdx = payload[o].toInt() and 0xFF,
                    viPipe = payload[o + 1].toInt() and 0xFF,
                    frameId = u32(payload, o + 4),
                    framePtsUs = u64(payload, o + 8)
                )
            )
        }
        return FrameMeta(u32(payload, 0), samples)
    }

    private const val META = 24   // header; record counts as UINT16 at offsets 20 and 22
    private const val REC = 18    // 3 x INT16 axes, UINT64 sensor timestamp at +10

    /**
     * Returns an empty list for any short or malformed payload; every sample gets the same
     * hostNanos.
     */
    fun decodeImu(payload: ByteArray, hostNanos: Long): List<ImuSample> {
        if (payload.size < META) return emptyList()
        val gyrN = u16(payload, 20)
        val accN = u16(payload, 22)
        // The size check covers all records of both kinds, e.g. 3 gyro and 3 accel records need 24
        // + 108 = 132 bytes.
        if (gyrN == 0 || accN == 0 || payload.size < META + (accN + gyrN) * REC) return emptyList()
        // Gyro records come first, right after the header, and accel records follow them.
        val accBase = META + gyrN * REC
        val gyrBase = META
        // Pairs accel and gyro records by index, so the extra records in the longer list are
        // ignored.
        val n = minOf(accN, gyrN)
        val out = ArrayList<ImuSample>(n)
        for (i in 0 until n) {
            val aO = accBase + i * REC
            val gO = gyrBase + i * REC
            // The sensor timestamp comes from the accel record; the gyro record's timestamp is not
            // read.
            val sensorTs = u64(payload, aO + 10)
            out.add(
                ImuSample(
                    hostNanos,
                    sensorTs,
                    i16(payload, aO) * ACC_SCALE,
                    i16(payload, aO + 2) * ACC_SCALE,
                    i16(payload, aO + 4) * ACC_SCALE,
                    i16(payload, gO) * GYR_SCALE,
                    i16(payload, gO + 2) * GYR_SCALE,
                    i16(payload, gO + 4) * GYR_SCALE
                )
            )
        }
        return out
    }
}
