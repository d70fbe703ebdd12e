/*
 * Orders string pairs by their first element only, and pairs with equal firsts compare as 0.
 */
package com.garvano.stereo

import kotlin.Pair
import java.util.Comparator

class R2UploaderSignedByKey : Comparator<Pair<String, String>> {
    override fun compare(o1: Pair<String, String>, o2: Pair<String, String>): Int = compareValues(o1.first, o2.first)
}
