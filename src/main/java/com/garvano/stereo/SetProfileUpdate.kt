/*
 * Records the chosen profile by its id only; the snapshot keeps no profile object.
 */
package com.garvano.stereo

internal class SetProfileUpdate(private val profile: CaptureProfile) : (RecorderState.Snapshot) -> RecorderState.Snapshot {
    override fun invoke(it: RecorderState.Snapshot) = it.copy(profileId = profile.id)
}
