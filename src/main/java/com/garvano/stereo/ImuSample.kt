package com.garvano.stereo

/**
 * One IMU reading.
 *
 * [hostNanos] is the host timestamp taken when the packet carrying this sample was read.
 *
 * [sensorTs] is the device's raw sample timestamp, kept unconverted.
 */
data class ImuSample(
    val hostNanos: Long,
    val sensorTs: Long,
    val ax: Float,
    val ay: Float,
    val az: Float,
    val gx: Float,
    val gy: Float,
    val gz: Float,
) {
    /**
     * Column order matches CSV_HEADER; keep both in step when fields change.
     */
    fun toCsvRow(): String = "$hostNanos,$sensorTs,$ax,$ay,$az,$gx,$gy,$gz"

    companion object {
        const val CSV_HEADER = "host_ns,sensor_ts,ax,ay,az,gx,gy,gz"
    }
}
