/*
 * Renders the categories section inside a column: a title, then one label-value row per entry of
 * the response's categories array, or a placeholder line.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class CategoriesPanelContent(
    private val data: JSONObject?,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Categories", style = MaterialTheme.typography.titleMedium)
        // Null data, a missing array and an empty one all end up showing the placeholder.
        val list = data?.optJSONArray("categories")?.asObjects().orEmpty()
        if (list.isEmpty()) {
            Text("No category performance available.")
        } else {
            list.forEach { category ->
                val name = customerText(category, "name").ifBlank { customerText(category, "code") }
                // The label falls back to the code when the name is blank, and the value is net
                // sales run through money.
                CustomerValue(name, money(category.opt("netSales")))
            }
        }
    }
}
