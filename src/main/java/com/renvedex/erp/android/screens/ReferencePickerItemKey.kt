/*
 * Turns a per-row key function into the index form by passing items[index] to key.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

private class ReferencePickerItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
