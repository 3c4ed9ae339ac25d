/*
 * Maps a list index to the content type that contentType gives for that item.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

private class SkuItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
