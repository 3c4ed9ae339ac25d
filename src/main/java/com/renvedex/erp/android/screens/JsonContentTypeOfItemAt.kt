/*
 * Turns a content-type function on JSON objects into a lookup by list position, and an index
 * outside the list throws.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

private class JsonContentTypeOfItemAt(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
