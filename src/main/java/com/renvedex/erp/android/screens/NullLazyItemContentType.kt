package com.renvedex.erp.android.screens

/** Default content type of a lazy list item: none. */
object NullLazyItemContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item in the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
