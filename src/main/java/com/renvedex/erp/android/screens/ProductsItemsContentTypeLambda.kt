package com.renvedex.erp.android.screens

import org.json.JSONObject

// Maps a lazy-list index to the content type of the item at that position.
internal class ProductsItemsContentTypeLambda(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
