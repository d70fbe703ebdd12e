package com.garvano.stereo

/** The health card's tap target; does nothing. */
internal object QtVerdictCardAction : () -> Unit {
    /**
     * A no-op; tapping the card changes no state.
     */
    override fun invoke() = Unit
}
