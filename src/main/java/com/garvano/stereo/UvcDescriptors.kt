/*
 * Walks raw USB configuration descriptors by their length byte and collects the formats and frame
 * sizes of video-streaming interfaces. Each standard interface descriptor resets the in-streaming
 * flag, and each class-specific format descriptor opens a new Format. Frame descriptors attach to
 * the most recent Format. preferredFormat and largestFrame then choose from the parsed list.
 */
package com.garvano.stereo

/** VideoStreaming format and frame descriptors, read from the raw configuration descriptors. */
object UvcDescriptors {
    private const val DT_INTERFACE = 0x04
    private const val CS_INTERFACE = 0x24
    private const val VS_FORMAT_UNCOMPRESSED = 0x04
    private const val VS_FRAME_UNCOMPRESSED = 0x05
    private const val VS_FORMAT_MJPEG = 0x06
    private const val VS_FRAME_MJPEG = 0x07
    private const val VS_FORMAT_FRAME_BASED = 0x10
    private const val VS_FRAME_FRAME_BASED = 0x11

    /**
     * fps is 1e7 divided by the 100 ns interval, so 333333 gives about 30.0; a zero or negative
     * interval gives 0.0.
     */
    data class Frame(val index: Int, val width: Int, val height: Int, val defaultInterval100ns: Int) {
        val fps: Double get() = if (defaultInterval100ns > 0) 1e7 / defaultInterval100ns else 0.0
    }

    data class Format(val index: Int, val fourcc: String, val frames: MutableList<Frame> = mutableListOf())

    fun parseFormats(raw: ByteArray): List<Format> {
        val out = mutableListOf<Format>()
        var inVs = false
        var i = 0
        /**
         * Bytes i to i+2 must be readable. The loop stops at a length under 2 or one that runs
         * past the array, so a truncated blob yields the formats parsed so far.
         */
        while (i + 2 < raw.size) {
            val len = raw[i].toInt() and 0xFF
            if (len < 2 || i + len > raw.size) break
            val type = raw[i + 1].toInt() and 0xFF
            val sub = raw[i + 2].toInt() and 0xFF
            if (type == DT_INTERFACE && len >= 9) {
                // VideoControl descriptors reuse these subtype numbers, so only VideoStreaming counts.
                inVs = u8(raw, i + 5) == 14 && u8(raw, i + 6) == 2
            } else if (inVs && type == CS_INTERFACE) {
                when (sub) {
                    VS_FORMAT_UNCOMPRESSED, VS_FORMAT_FRAME_BASED -> if (len >= 21)
                        // The fourcc is the first four bytes of the format GUID at offset 5, read
                        // as ASCII.
                        out.add(Format(u8(raw, i + 3), String(raw, i + 5, 4, Charsets.US_ASCII)))
                    VS_FORMAT_MJPEG -> out.add(Format(u8(raw, i + 3), "MJPG"))
                    VS_FRAME_UNCOMPRESSED, VS_FRAME_MJPEG -> if (len >= 25)
                        // A frame joins whichever format came last and is dropped if no format
                        // came before it. Uncompressed and MJPEG frames keep their default
                        // interval at offset 21, frame-based frames at offset 17.
                        out.lastOrNull()?.frames?.add(frame(raw, i, 21))
                    VS_FRAME_FRAME_BASED -> if (len >= 21)
                        out.lastOrNull()?.frames?.add(frame(raw, i, 17))
                }
            }
            i += len
        }
        return out
    }

    /** H.265 is the only format the recorder and preview take. */
    fun preferredFormat(formats: List<Format>): Format? = formats.firstOrNull { it.fourcc == "H265" }

    /**
     * The area is computed in Long so large sizes cannot overflow Int; on a tie the first frame
     * wins.
     */
    fun largestFrame(format: Format): Frame? = format.frames.maxByOrNull { it.width.toLong() * it.height }

    private fun frame(raw: ByteArray, i: Int, intervalOff: Int) =
        Frame(u8(raw, i + 3), u16(raw, i + 5), u16(raw, i + 7), u32(raw, i + intervalOff))

    private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF
    private fun u16(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8)
    private fun u32(b: ByteArray, o: Int) = u16(b, o) or (u16(b, o + 2) shl 16)
}
