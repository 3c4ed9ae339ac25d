/*
 * Shows how many loaded suppliers have a non-blank gstin, or a dash until loaded is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.SuppliersGstPanel(
    loaded: MutableState<Boolean>,
    suppliers: MutableState<List<JSONObject>>,
) {
    Text("GST registered", style = MaterialTheme.typography.labelMedium)
    // Blank or whitespace-only gstin values are not counted. For example, three suppliers with one
    // blank gstin show 2.
    Text(
        if (loaded.value) suppliers.value.count { it.customerText("gstin").isNotBlank() }.toString() else "—",
        style = MaterialTheme.typography.titleLarge,
    )
}
