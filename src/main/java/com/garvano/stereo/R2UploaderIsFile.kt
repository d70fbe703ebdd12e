/*
 * Keeps only regular files, dropping directories and paths that don't exist.
 */
package com.garvano.stereo

import java.io.File

internal object R2UploaderIsFile : (File) -> Boolean {
    override fun invoke(it: File): Boolean = it.isFile
}
