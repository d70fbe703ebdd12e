/*
 * Sort key for a file: its length in bytes, as a Comparable.
 */
package com.garvano.stereo

import java.io.File

internal object R2UploaderFileSizeKey : (File) -> Comparable<*> {
    override fun invoke(file: File): Comparable<*> = file.length()
}
