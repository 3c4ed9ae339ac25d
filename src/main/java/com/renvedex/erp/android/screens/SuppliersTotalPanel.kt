/*
 * Shows the number of suppliers in the list, or a dash while loaded is false.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.SuppliersTotalPanel(
    loaded: MutableState<Boolean>,
    suppliers: MutableState<List<JSONObject>>,
) {
    Text("Total suppliers", style = MaterialTheme.typography.labelMedium)
    // The dash stops an unloaded list from reading as zero suppliers. Once loaded is true, an
    // empty list shows 0.
    Text(
        if (loaded.value) suppliers.value.size.toString() else "—",
        style = MaterialTheme.typography.titleLarge,
    )
}
