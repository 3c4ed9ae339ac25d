package com.renvedex.erp.android.screens

// Default content type for lazy list items: none.
private object NullContentTypeB : (Any?) -> Any? {
    /**
     * With null for every item, all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
