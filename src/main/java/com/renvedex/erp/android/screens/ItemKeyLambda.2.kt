package com.renvedex.erp.android.screens

import org.json.JSONObject

/**
 * Maps a list index to the key of that item; the index must be within items' bounds.
 */
internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
