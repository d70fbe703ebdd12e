/*
 * Sort key: 1 for names R2Uploader.isVideo accepts, otherwise 0.
 */
package com.garvano.stereo

import java.io.File

internal object R2UploaderVideoKey : (File) -> Comparable<*> {
    override fun invoke(file: File): Comparable<*> = if (R2Uploader.isVideo(file.name)) 1 else 0
}
