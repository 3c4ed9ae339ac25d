/*
 * Maps a list position to the string key computed from that JSON object.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

private class JsonKeyOfItemAt(
    private val key: (JSONObject) -> String,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
