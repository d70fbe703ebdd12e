package com.garvano.stereo

import android.view.SurfaceHolder

/** Keeps the SurfaceView's Surface registered as the camera preview target
 *  while it exists. */
internal class PreviewSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) { RecorderState.previewSurface = holder.surface }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Format and size are ignored; only the surface is published again.
        RecorderState.previewSurface = holder.surface
    }
    /**
     * RecorderState readers see null once the Surface is destroyed.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) { RecorderState.previewSurface = null }
}
