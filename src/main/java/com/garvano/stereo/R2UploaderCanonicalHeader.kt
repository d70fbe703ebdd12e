/*
 * Renders one map entry as a "key:value" line ending in a newline.
 */
package com.garvano.stereo

internal object R2UploaderCanonicalHeader : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence = "${it.key}:${it.value}\n"
}
