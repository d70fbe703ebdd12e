package com.garvano.stereo

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject

/**
 * Fleet fields stamped into a recording's meta.json, kept in one helper so
 * these fields change in one place.
 */
object SessionMeta {

    /**
     * A null ANDROID_ID or a lookup failure both yield "unknown".
     */
    fun deviceId(ctx: Context): String = try {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    } catch (_: Throwable) { "unknown" }

    /**
     * Stamp the shared provenance fields: session id, task fields, device identity,
     * capture facts, and geolocation (JSON null when unavailable).
     */
    fun stamp(
        meta: JSONObject,
        ctx: Context,
        sessionId: String,
        cameraSerial: String?,
        cameraFw: String?,
        imuMissing: Boolean,
        interrupted: Boolean,
        task: String = "",
        taskId: String = "",
        taskCategory: String = "",
        taskGujarati: String = "",
        taskCustom: Boolean = false,
    ) {
        meta.put("session_id", sessionId)
        // Task fields are trimmed, and their defaults write empty strings, so these keys are
        // always present.
        meta.put("task", task.trim())
        meta.put("task_id", taskId.trim())
        meta.put("task_category", taskCategory.trim())
        meta.put("task_label_gu", taskGujarati.trim())
        meta.put("task_custom", taskCustom)
        meta.put("device_id", deviceId(ctx))
        meta.put("device_model", Build.MODEL)
        meta.put("app_version", "0.2.7")
        meta.put("flavor", "yctcInternal")
        // A null serial or firmware becomes "" so the keys are always present.
        meta.put("camera_serial", cameraSerial ?: "")
        meta.put("camera_fw", cameraFw ?: "")
        meta.put("interrupted", interrupted)
        meta.put("imu_missing", imuMissing)
        // put returns the object, so the elvis branch runs only when no location is available,
        // writing an explicit JSON null.
        Geo.current(ctx)?.let { loc ->
            meta.put("location", JSONObject().apply {
                put("lat", loc.latitude)
                put("lng", loc.longitude)
                // accuracy_m is omitted when the fix carries no accuracy.
                if (loc.hasAccuracy()) put("accuracy_m", loc.accuracy)
            })
        } ?: meta.put("location", JSONObject.NULL)
    }

    /** Tag telemetry with the session id and current location, and log a session-start breadcrumb. */
    fun beginSentrySession(ctx: Context, sessionId: String) {
        Telemetry.setTag("session_id", sessionId)
        // Location is set only when available, with null accuracy when the fix has none.
        Geo.current(ctx)?.let { Telemetry.setLocation(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy else null) }
        Telemetry.breadcrumb("session start $sessionId", "session")
    }
}
