/*
 * Returns a file's length in bytes, which is 0 for a missing file.
 */
package com.garvano.stereo

import java.io.File

internal object R2UploaderFileLength : (File) -> Long {
    override fun invoke(it: File): Long = it.length()
}
