package com.garvano.stereo

/**
 * A plain-language heads-up for the operator: a short sentence to show or read
 * aloud, plus an icon that carries the same meaning.
 */
enum class OperatorAlert(val spoken: String, val icon: String) {

    // --- camera: present / absent ---
    CONNECT_CAMERA("Please connect the camera.", "🔌"),
    /**
     * Icons repeat across entries (🔌, 🗂️, ✔️), so tell alerts apart by name, not by icon.
     */
    DEVICE_CONNECTED("Camera connected.", "✅"),
    DEVICE_DISCONNECTED("Camera disconnected.", "🔌"),
    CABLE_DISCONNECTED("The camera came loose. Please push the cable back in.", "🔌"),
    CABLE_RECONNECTED("Camera is back. Still recording.", "✅"),

    /**
     * STORAGE_LOW and STORAGE_FULL ask for different actions. Only the second says the recording
     * was saved.
     */
    STORAGE_LOW("There isn't enough space. Please tell the team.", "🗂️"),
    STORAGE_FULL("Storage is full. Recording saved.", "🗂️"),
    BATTERY_LOW("Battery is low. Please charge soon.", "🔋"),
    BATTERY_CRITICAL("Battery almost empty. Recording saved.", "🪫"),
    OVERHEATING("The phone is hot. Please rest in the shade a minute.", "🌡️"),
    TOO_BRIGHT("Too bright. Please face away from the sun.", "☀️"),

    /**
     * This is the only stop message that does not say the recording was saved.
     */
    FATAL_STOPPED("Recording stopped. Please tell the team.", "⚠️"),

    PROFILE_APPLYING("One moment, setting up the camera.", "⏳"),

    // --- session state ---
    RECORDING("Recording.", "⏺"),
    SYNC_STARTED(
        "Uploading everything. Keep the phone on charge.",
        "☁️",
    ),
    SAVED("Saved.", "✔️"),
    SAVED_WITH_ISSUE("Saved, but please tell the team.", "✔️"),
}
