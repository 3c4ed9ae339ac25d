/*
 * Gives a JSON item's display text, read from its name field.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

internal object NameSelector : (JSONObject) -> CharSequence {
    override fun invoke(item: JSONObject): CharSequence = item.customerText("name")
}
