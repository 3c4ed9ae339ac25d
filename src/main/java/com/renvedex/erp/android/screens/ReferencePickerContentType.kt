/*
 * Turns a per-row content-type function into the index form by looking up items[index] and passing
 * that row to it.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

private class ReferencePickerContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
