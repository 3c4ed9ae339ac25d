package com.renvedex.erp.android.screens

import org.json.JSONObject

// Maps a lazy-list index to the key of the item at that position.
internal class ProductsItemsKeyLambda(
    private val key: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
