/*
 * Returns the preview surface RecorderState holds at call time, or null when none.
 */
package com.garvano.stereo

import android.view.Surface

internal object PreviewSurfaceProvider : () -> Surface? {
    override fun invoke(): Surface? = RecorderState.previewSurface
}
