/*
 * Shows a dialog for choosing one batch from the product's "batches" array, and passes the chosen
 * batch object to select. The pick is stored only as a batch id. On each recomposition that id is
 * matched against the listed batches, so the confirm button is enabled only while the id matches a
 * batch. Cancel and outside dismissal both call close. Confirming only calls select.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Non-numeric text gives "—". Otherwise trailing zeros are dropped and the value is printed
 * without an exponent, so "12.500" shows as "12.5" and "100.0" shows as "100".
 */
private fun JSONObject.decimal(key: String) = customerText(key).toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: "—"

@Composable
fun PosBatchPicker(
    product: JSONObject,
    close: () -> Unit,
    select: (JSONObject) -> Unit
) {
    // The chosen batch is cleared whenever a different product is shown.
    val selectedId = remember(product) { mutableStateOf<String?>(null) }
    val batches = product.optJSONArray("batches")?.objects().orEmpty()
    // Batches are found by id rather than held as objects, so a pick that no longer matches any
    // batch leaves selected null.
    val selected = batches.firstOrNull { it.customerText("id") == selectedId.value }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(enabled = selected != null, onClick = { selected?.let(select) }) { Text("Add batch") } },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        title = { Text("Batch identity required") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(product.customerText("name"), fontWeight = FontWeight.SemiBold)
                Text("Match the expiry and MRP with the product in hand.", style = MaterialTheme.typography.bodySmall)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                    // getString throws when a batch has no "id". LazyColumn also needs every key
                    // to be unique, so two batches sharing an id cannot be listed.
                    items(batches, key = { it.getString("id") }) { batch ->
                        val address = batch.customerText("stockLocationAddress")
                        // The address is added on its own line only when it is not blank.
                        val place = batch.customerLabel("stockLocationName", "Stock place unavailable")
                        ListItem(
                            leadingContent = { RadioButton(selected = selectedId.value == batch.customerText("id"), onClick = { selectedId.value = batch.customerText("id") }) },
                            headlineContent = { Text("${batch.customerText("batchNumber")} · expires ${batch.customerText("expiryDate")}") },
                            supportingContent = { Text("MRP ${batch.decimal("mrp")} · sale ${batch.decimal("rate")} · qty ${batch.decimal("remainingQuantity")} · $place${if (address.isBlank()) "" else "\n$address"}") },
                            modifier = Modifier.clickable { selectedId.value = batch.customerText("id") }
                        )
                    }
                }
                // In this state the confirm button stays disabled, because no batch can be
                // selected.
                if (batches.isEmpty()) Text("No eligible batches. Refresh the catalogue.")
            }
        }
    )
}
