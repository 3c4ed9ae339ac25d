/*
 * Maps a list index to the key that key computes for that item.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

private class SkuItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
