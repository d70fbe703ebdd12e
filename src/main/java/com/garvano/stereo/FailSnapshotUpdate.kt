/*
 * Sets lastError to msg; the phase and all other fields keep their values.
 */
package com.garvano.stereo

internal class FailSnapshotUpdate(private val msg: String) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(lastError = msg)
}
