/*
 * Encodes one string with R2Uploader.awsEncode, passing false as its flag.
 */
package com.garvano.stereo

internal object R2UploaderEncodedKey : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = R2Uploader.awsEncode(it, false)
}
