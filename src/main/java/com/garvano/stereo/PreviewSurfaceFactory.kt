/*
 * Builds a SurfaceView whose attached callback keeps its Surface registered as the camera preview
 * target.
 */
package com.garvano.stereo

import android.content.Context
import android.view.SurfaceView

internal object PreviewSurfaceFactory : (Context) -> SurfaceView {
    override fun invoke(context: Context): SurfaceView = SurfaceView(context).apply {
        holder.addCallback(PreviewSurfaceCallback())
    }
}
