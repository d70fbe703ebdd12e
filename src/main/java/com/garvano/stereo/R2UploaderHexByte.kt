/*
 * Formats one byte as two lowercase hex digits, so byte -1 gives "ff".
 */
package com.garvano.stereo

internal object R2UploaderHexByte : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
