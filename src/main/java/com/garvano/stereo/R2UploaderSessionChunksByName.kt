/*
 * Orders files by plain name comparison, so "b10" sorts before "b9".
 */
package com.garvano.stereo

import java.io.File
import java.util.Comparator

class R2UploaderSessionChunksByName : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o1.name, o2.name)
}
