/*
 * Edits one existing barcode mapping in a modal. It seeds local Compose state from the mapping
 * JSON and sends the edited fields with a PUT to that mapping's endpoint. Save launches a
 * coroutine that builds the request body, marks the dialog busy so inputs and buttons are
 * disabled, and calls the view model's api. On success it calls completed, and any failure message
 * appears in the notice at the bottom. The product, SKU and batch labels are display-only.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.retailMuted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun BarcodeEditDialog(
    vm: ErpViewModel,
    mapping: JSONObject,
    close: () -> Unit,
    completed: () -> Unit,
) {
    // remember has no key, so these fields keep their edited values across recompositions and are
    // not reseeded if a different mapping is passed while the dialog stays composed.
    var value by remember { mutableStateOf(customerText(mapping, "barcodeValue")) }
    var format by remember { mutableStateOf(customerText(mapping, "barcodeType")) }
    // Quantity is held as text for the entry field, produced by stockNumber from whatever the JSON
    // holds under that key.
    var quantity by remember { mutableStateOf(stockNumber(mapping.opt("conversionQuantity"))) }
    var primary by remember { mutableStateOf(mapping.optBoolean("primaryBarcode")) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The scope belongs to the dialog's composition, so leaving composition cancels an in-flight
    // save.
    val scope = rememberCoroutineScope()
    CustomerModal("Edit barcode", busy, close, {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel is disabled while a save runs, so the dialog cannot be closed mid-request
            // from this button.
            BarcodeFooterCancel(close, !busy)
            Spacer(Modifier.width(8.dp))
            ErpButton(
                onClick = {
                    scope.launch {
                        try {
                            val body = barcodeMappingBody(
                                customerText(mapping, "skuId"),
                                customerText(mapping, "batchId"),
                                value,
                                format,
                                quantity,
                                primary,
                            ).apply {
                                // SKU and batch are fixed on an existing mapping
                                remove("skuId")
                                remove("batchId")
                            }
                            busy = true
                            error = null
                            // getString throws JSONException when id is absent, and the general
                            // catch below turns that into the shown error text.
                            val id = mapping.getString("id")
                            // The id is passed through encode before it is placed in the request
                            // path.
                            vm.api("/api/v1/barcodes/mappings/${encode(id)}", "PUT", body)
                            completed()
                        } catch (cancel: CancellationException) {
                            throw cancel
                        } catch (failure: Exception) {
                            error = failure.message
                        } finally {
                            // Runs after success, failure and cancellation alike, so the inputs
                            // are re-enabled in every case.
                            busy = false
                        }
                    }
                },
                enabled = !busy,
            ) { Text("Save") }
        }
    }) {
        Text(customerText(mapping, "productName"), fontWeight = FontWeight.Bold)
        Text(
            "${customerText(mapping, "skuCode")} · ${customerText(mapping, "internalBatchCode")}",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "SKU and actual batch cannot be changed after mapping.",
            style = MaterialTheme.typography.bodySmall,
            color = retailMuted,
        )
        Entry("Barcode value", value, { value = it }, enabled = !busy)
        CustomerChoice("Format", format, barcodeFormats, !busy) { format = it }
        Entry("Base quantity", quantity, { quantity = it }, enabled = !busy)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(primary, { primary = it }, enabled = !busy)
            Text("Set as primary barcode for this SKU", fontWeight = FontWeight.Bold)
        }
        // Shows the message from the last failed save; each new attempt clears it to null first.
        ErrorNotice(error)
    }
}
