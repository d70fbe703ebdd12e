package com.garvano.stereo

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

/**
 * Thin wrapper over the Sentry SDK. Sentry itself is initialised in
 * [StereoApplication.onCreate].
 */
object Telemetry {

    /** Add a buffered context step. No network until a capture ships it. */
    fun breadcrumb(message: String, category: String = "lifecycle") {
        // Breadcrumbs are always recorded at INFO, whatever the caller's context.
        val b = Breadcrumb()
        b.message = message
        b.category = category
        b.level = SentryLevel.INFO
        Sentry.addBreadcrumb(b)
    }

    /**
     * Emit an event. The non-null entries of [data] are attached as the
     * `data` Context; scalar values (numbers, booleans, strings) are also
     * set as tags.
     */
    fun event(
        key: String,
        level: SentryLevel,
        data: Map<String, Any?> = emptyMap(),
    ) {
        Sentry.captureMessage(key, level) { scope ->
            scope.setTag("event", key)
            // Null values are dropped from both the Context and the tags. The !! cannot fail
            // because of the filter.
            val present = data.filterValues { it != null }.mapValues { it.value!! }
            if (present.isNotEmpty()) {
                // With no non-null data, no "data" Context is attached at all.
                scope.setContexts("data", present)
                // Promote scalars to indexed tags.
                for ((k, v) in present) {
                    // Tag values are stringified. A data key named "event" overwrites the event
                    // tag set above, because it is set later.
                    when (v) {
                        is Number, is Boolean, is String -> scope.setTag(k, v.toString())
                        else -> Unit // drop non-scalars from tags (kept in Context)
                    }
                }
            }
        }
    }

    fun info(key: String, data: Map<String, Any?> = emptyMap()) =
        event(key, SentryLevel.INFO, data)

    fun warn(key: String, data: Map<String, Any?> = emptyMap()) =
        event(key, SentryLevel.WARNING, data)

    fun error(key: String, data: Map<String, Any?> = emptyMap()) =
        event(key, SentryLevel.ERROR, data)

    fun exception(where: String, t: Throwable) {
        // The where tag applies only to this one capture, not to the global scope.
        Sentry.captureException(t) { scope ->
            scope.setTag("where", where)
        }
    }

    /** Set a single global tag. */
    fun setTag(key: String, value: String) = Sentry.setTag(key, value)

    /** Set the `device_id` user. */
    fun setDeviceUser(deviceId: String) {
        Sentry.configureScope { scope ->
            val u = User()
            u.id = deviceId
            scope.setUser(u)
        }
    }

    /**
     * Update the `location` Sentry Context with the latest fix;
     * `accuracy_m` is omitted when null.
     */
    fun setLocation(lat: Double, lng: Double, accuracyM: Float?) {
        Sentry.configureScope { scope ->
            val ctx = mutableMapOf<String, Any>(
                "lat" to lat,
                "lng" to lng,
            )
            accuracyM?.let { ctx["accuracy_m"] = it }
            // The whole location Context is replaced on each call, so a null accuracy removes any
            // earlier accuracy_m.
            scope.setContexts("location", ctx)
        }
    }
}
