package com.renvedex.erp.android.screens

// Default content type for list items: every item has none.
class ProductTradeNullContentType : Function1<Any?, Nothing?> {
    /**
     * Always null, so every list item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
