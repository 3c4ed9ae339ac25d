/*
 * Renders a summary of one item's batches (name, batch count, total available quantity and
 * earliest expiry), then, while expanded holds this name, a detail block for each batch with
 * action buttons gated by permissions. Expansion and the chosen action are MutableState owned by
 * the caller, and the buttons receive that state along with the batch.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.renvedex.erp.designsystem.retailMuted

import java.math.BigDecimal

import kotlin.Pair

import org.json.JSONObject

/**
 * Only one panel is open at a time, because expanded holds a single name and null means none is
 * open. Action buttons report their choice as a batch paired with a tag string such as
 * "correction" or "block".
 */
@Composable internal fun ColumnScope.BatchPanel(
    name: String,
    batches: List<JSONObject>,
    expanded: MutableState<String?>,
    permissions: Set<String>,
    action: MutableState<Pair<JSONObject, String>?>
) {
    Text(name, fontWeight = FontWeight.Bold)
    Text("${batches.size} batches on this page", color = retailMuted, style = MaterialTheme.typography.bodySmall)
    // A quantity whose text does not parse as a decimal counts as zero, so batches reading "5",
    // "2.5" and "" sum to 7.5.
    val available = batches.fold(BigDecimal.ZERO) { sum, batch -> sum + (customerText(batch, "availableQuantity").toBigDecimalOrNull() ?: BigDecimal.ZERO) }
    CustomerValue("Available", stockNumber(available))
    // Expiry values are compared as strings, not as dates, after blank ones are dropped; if none
    // are left, the label shows "Not managed".
    CustomerValue("Earliest expiry", batches.map { customerText(it, "expiresOn") }.filter(String::isNotBlank).minOrNull() ?: "Not managed")
    TextButton(ToggleExpandedAction(name, expanded)) { BatchesButtonLabel(name, expanded) }
    // Details appear only while expanded holds exactly this name, so writing another panel's name
    // into expanded collapses this one.
    if (expanded.value == name) batches.forEach { batch ->
        HorizontalDivider()
        Text("${customerText(batch,"skuCode")} · ${customerText(batch,"variantName").ifBlank { "Base SKU" }}", fontWeight = FontWeight.SemiBold)
        Text(customerText(batch,"internalBatchCode"), style = MaterialTheme.typography.bodySmall)
        CustomerValue("Supplier / batch", "${customerText(batch,"supplierName")} · ${customerText(batch,"supplierBatchNumber").ifBlank{"—"}}")
        CustomerValue("Available / received", "${stockNumber(batch.opt("availableQuantity"))} / ${stockNumber(batch.opt("receivedQuantity"))}")
        CustomerValue("MRP / selling", "${money(batch.opt("mrp"))} / ${money(batch.opt("sellingPrice"))}")
        CustomerValue("Discount / tax", "${customerText(batch,"discountPercent")}% / ${customerText(batch,"taxRate")}%")
        CustomerValue("Expiry", customerText(batch,"expiresOn").ifBlank{"Not managed"})
        // isNull is true for both a missing key and a JSON null, so optLong's default of zero
        // never shows up as zero days remaining.
        if (!batch.isNull("daysToExpiry")) {
            // Exactly 30 days still gets the error colour and 31 is muted; any negative value
            // reads "Expired".
            val days = batch.optLong("daysToExpiry")
            // Expired batches and those within 30 days of expiry are highlighted
            Text(if(days<0) "Expired" else "${days} days remaining", color = if (days<=30) MaterialTheme.colorScheme.error else retailMuted)
        }
        Text(customerText(batch,"status"), fontWeight = FontWeight.SemiBold)
        val blocked = customerText(batch,"status") == "BLOCKED"
        if (permissions.contains("STOCK_ADJUSTMENT_CREATE")) {
            TextButton(CorrectionAction(batch, action)) { Text("Adjust") }
            TextButton(ExpiryAction(batch, action)) { Text("Details") }
        }
        if (permissions.contains("BATCH_COMMERCIAL_CORRECT")) {
            TextButton(CommercialAction(batch, action)) { Text("Correct") }
        }
        // A blocked batch needs the approve permission to show this button and an unblocked one
        // needs the create permission, so holding only one of them shows the button for only one
        // of the two states.
        if ((blocked && permissions.contains("STOCK_ADJUSTMENT_APPROVE")) || (!blocked && permissions.contains("STOCK_ADJUSTMENT_CREATE"))) {
            OutlinedButton(BlockAction(batch, blocked, action)) { BlockButtonLabel(blocked) }
        }
    }
}
