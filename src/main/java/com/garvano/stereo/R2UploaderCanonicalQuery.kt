/*
 * Joins a string pair as "first=second", with no encoding applied here.
 */
package com.garvano.stereo

import kotlin.Pair

internal object R2UploaderCanonicalQuery : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>): CharSequence = "${it.first}=${it.second}"
}
