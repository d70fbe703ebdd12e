package com.garvano.stereo

/** Operating mode of the capture path. */
enum class CaptureMode {
    STANDARD, TEST;

    /**
     * This is for callers that only need to tell TEST apart from STANDARD.
     */
    val isTest: Boolean get() = this == TEST
}
