package com.renvedex.erp.android.screens

// Default lazy-list key selector: no explicit key for any item.
private class ReferencePickerNoKey : (Any?) -> Nothing? {
    /**
     * Returning null gives every item no explicit key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
