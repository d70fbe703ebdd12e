/*
 * Records msg as the last error without changing the phase or counters.
 */
package com.garvano.stereo

internal class ErrorMessageUpdate(private val msg: String) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(lastError = msg)
}
