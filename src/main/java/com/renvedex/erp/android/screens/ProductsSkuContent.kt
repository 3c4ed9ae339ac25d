/*
 * Shows the sellable SKU count as a small label above a large value, which is read from the
 * totalActiveSkus field of the summary state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.ProductsSkuContent(summary: MutableState<JSONObject?>) {
    Text("Sellable SKUs", style = MaterialTheme.typography.labelMedium)
    // An em dash is shown both when no summary is loaded and when that field's text is blank.
    Text(
        productsScreenSummary(summary)?.let { customerText(it, "totalActiveSkus").ifBlank { "—" } } ?: "—",
        style = MaterialTheme.typography.titleLarge
    )
}
