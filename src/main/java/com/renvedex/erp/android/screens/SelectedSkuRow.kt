/*
 * Renders the chosen SKU as one bold line with a Clear button. The button resets the selection,
 * the search text and the result list together, which returns the screen to its search state. The
 * button is disabled while busyState is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable
internal fun SelectedSkuRow(
    skuState: MutableState<JSONObject?>,
    skuQueryState: MutableState<String>,
    skuOptionsState: MutableState<List<JSONObject>>,
    busyState: MutableState<Boolean>
) {
    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
        // Requires skuState to hold a non-null value whenever this row is composed, because each
        // !! throws otherwise.
        Text(
            "Selected: ${skuState.value!!.customerText("productName")} · ${skuState.value!!.customerText("skuCode")} · ${skuState.value!!.customerText("variantName")}",
            Modifier.weight(1f),
            fontWeight = FontWeight.Bold
        )
        TextButton(
            {
                // Clear the selection and go back to searching
                skuState.value = null
                skuQueryState.value = ""
                // Emptying the options as well leaves no earlier results listed under the blank
                // query.
                skuOptionsState.value = emptyList()
            },
            enabled = !busyState.value,
            content = { Icon(Icons.Default.Close, null); Text("Clear") }
        )
    }
}
