package com.renvedex.erp.android.screens

// Default content type for lazy list items: none.
private object NullContentTypeA : (Any?) -> Any? {
    /**
     * A null result places every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
