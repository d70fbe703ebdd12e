/*
 * Folds one storage and battery reading into the snapshot and recomputes both start-blocking
 * flags.
 */
package com.garvano.stereo

/**
 * Charging clears the battery block at any level; with rec true, both flags stay false.
 */
internal class ResourceTickUpdate(
    private val freeMb: Long, private val batt: Int, private val charging: Boolean, private val rec: Boolean,
) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    // Low-resource warnings are only raised while not recording.
    override fun invoke(it: RecorderState.Snapshot) = it.copy(
        freeMb = freeMb, batteryPct = batt, charging = charging,
        storageBlock = !rec && freeMb < Resources.START_MIN_FREE_MB,
        batteryBlock = !rec && batt < Resources.START_MIN_BATTERY && !charging,
    )
}
