package com.garvano.stereo

/**
 * Capture profiles: indoor / outdoor exposure presets.
 *  INDOOR   – exposure 10 ms
 *  OUTDOOR  – exposure 1 ms
 */
enum class CaptureProfile(val id: String, val label: String, val exposureNs: Int) {
    /**
     * exposureNs is in nanoseconds, so 10_000_000 ns is 10 ms.
     */
    INDOOR ("indoor",  "Indoor",  10_000_000),  // 10 ms
    OUTDOOR("outdoor", "Outdoor", 1_000_000);   // 1 ms

    companion object {
        // Unknown ids fall back to this.
        val DEFAULT = OUTDOOR
        /**
         * A null or unmatched id yields OUTDOOR.
         */
        fun fromId(id: String?) = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
