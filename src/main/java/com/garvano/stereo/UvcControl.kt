/*
 * Builds and reads the 34-byte UVC probe/commit block, with every multi-byte field little-endian.
 */
package com.garvano.stereo

/** The 34-byte VS probe/commit control block (UVC 1.1). */
object UvcControl {
    private const val HINT_FRAME_INTERVAL = 0x0001

    /**
     * Only bmHint, the format and frame indices and dwFrameInterval at offset 4 are filled, and
     * the rest stays zero. For 30 fps, intervalHns 333333 is written as the bytes 15 16 05 00.
     */
    fun buildProbe(formatIndex: Int, frameIndex: Int, intervalHns: Int): ByteArray {
        val b = ByteArray(34)
        put16(b, 0, HINT_FRAME_INTERVAL)
        b[2] = formatIndex.toByte()
        b[3] = frameIndex.toByte()
        put32(b, 4, intervalHns)
        return b
    }

    fun parseMaxVideoFrameSize(b: ByteArray): Int = u32(b, 18)
    fun parseMaxPayloadTransferSize(b: ByteArray): Int = u32(b, 22)
    fun parseClockFrequency(b: ByteArray): Int = u32(b, 26)

    private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = v.toByte(); b[o + 1] = (v ushr 8).toByte() }
    private fun put32(b: ByteArray, o: Int, v: Int) { put16(b, o, v); put16(b, o + 2, v ushr 16) }
    /**
     * Values above Int.MAX_VALUE come back negative.
     */
    private fun u32(b: ByteArray, o: Int): Int =
        (0 until 4).fold(0) { v, k -> v or ((b[o + k].toInt() and 0xFF) shl (8 * k)) }
}
