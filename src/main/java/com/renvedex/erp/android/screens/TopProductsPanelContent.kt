/*
 * Renders the top products section in a column: a title, then one row per entry of the topProducts
 * array, or a placeholder when there are none.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class TopProductsPanelContent(
    private val data: JSONObject?,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Top products", style = MaterialTheme.typography.titleMedium)
        // Null data, a missing array and an empty one all show the placeholder.
        val list = data?.optJSONArray("topProducts")?.asObjects().orEmpty()
        if (list.isEmpty()) {
            Text("No product sales in this period.")
        } else {
            list.forEach { product ->
                val name = customerText(product, "productName").ifBlank { customerText(product, "skuCode") }
                // The label falls back to the SKU code when the product name is blank, and the
                // value joins quantity and formatted sales with a middle dot.
                CustomerValue(
                    name,
                    "${customerText(product, "quantity")} · ${money(product.opt("salesValue"))}",
                )
            }
        }
    }
}
