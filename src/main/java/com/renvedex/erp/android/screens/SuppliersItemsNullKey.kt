package com.renvedex.erp.android.screens

// Default content type: every row reports none.
object SuppliersItemsNullKey : Function1<Any?, Any?> {
    /**
     * Returning null puts every row in a single shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
