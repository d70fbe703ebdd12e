package com.garvano.stereo

internal object NullItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so no item gets a distinct key.
     */
    override fun invoke(item: Any?): Any? = null
}
