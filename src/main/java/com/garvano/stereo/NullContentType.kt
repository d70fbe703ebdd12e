package com.garvano.stereo

internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
