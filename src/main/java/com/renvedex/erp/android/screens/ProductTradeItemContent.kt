/*
 * Renders one lazy-list row. The item at index must be a JSONObject, or the cast throws. It is
 * shown with the profitVisible flag read from data.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ProductTradeItemContent(
    items: List<Any?>,
    index: Int,
    data: JSONObject,
    selected: MutableState<JSONObject?>,
) {
    val product = items[index] as JSONObject
    // The select action is remembered per product, so it is rebuilt only when the row's product
    // changes.
    ProductTradeRow(
        product,
        data.optBoolean("profitVisible"),
        remember(product) { ProductTradeSelectAction(product, selected) },
    )
}
