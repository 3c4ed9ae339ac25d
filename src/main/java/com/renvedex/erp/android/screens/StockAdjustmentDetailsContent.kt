/*
 * Renders one stock adjustment record, held as a JSONObject, as labelled rows in a column. For
 * pending records it offers reject and approve buttons. The buttons only write the record, paired
 * with false for reject or true for approve, into the shared decision state for other code to act
 * on. Finished records show the available quantity and any decision note and time instead.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.retailMuted

import org.json.JSONObject

internal class StockAdjustmentDetailsContent(
    private val row: JSONObject,
    private val permissions: Set<String>,
    private val vm: ErpViewModel,
    private val decision: MutableState<Pair<JSONObject, Boolean>?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(customerText(row, "adjustmentNumber"), fontWeight = FontWeight.Bold)
        Text(formatTimestamp(customerText(row, "requestedAt")), style = MaterialTheme.typography.bodySmall, color = retailMuted)
        Text(customerText(row, "productName"), fontWeight = FontWeight.SemiBold)
        Text("${customerText(row, "skuCode")} · ${customerText(row, "batchCode")}", style = MaterialTheme.typography.bodySmall)
        CustomerValue("Supplier", customerText(row, "supplierName"))
        // Codes are matched against the first element of each adjustmentTypes pair to show its
        // second element; an unmatched code falls back to human() of the raw code.
        CustomerValue("Type", adjustmentTypes.firstOrNull { it.first == customerText(row, "type") }?.second ?: human(customerText(row, "type")))
        if (customerText(row, "type") == "EXPIRY_DATE_CORRECTION") {
            // A blank previous expiry date reads as "Not managed", so the row shows "Not managed →
            // " and then the requested date; other types show the quantity instead.
            val previous = customerText(row, "previousExpiryDate").ifBlank { "Not managed" }
            CustomerValue("Expiry change", "$previous → ${customerText(row, "requestedExpiryDate")}")
        } else {
            CustomerValue("Quantity", stockNumber(row.opt("quantity")))
        }
        if (customerText(row, "purchaseLedgerTreatment").isNotBlank()) {
            // An unknown treatment code is shown as the raw code.
            CustomerValue("Purchase", purchaseTreatments.firstOrNull { it.first == customerText(row, "purchaseLedgerTreatment") }?.second ?: customerText(row, "purchaseLedgerTreatment"))
        }
        // Only REJECTED uses the error color; every other status, PENDING included, uses the
        // primary color.
        Text(customerText(row, "status"), fontWeight = FontWeight.Bold, color = if (customerText(row, "status") == "REJECTED") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        CustomerValue("Reason", customerText(row, "reason"))
        if (customerText(row, "status") == "PENDING") {
            // Without the approve permission, a pending record shows no buttons at all, not even
            // Reject.
            if ("STOCK_ADJUSTMENT_APPROVE" in permissions) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keyed on row, so each lambda is recreated when the row changes and never
                    // writes a stale record into decision.
                    OutlinedButton(remember(row) { { decision.value = row to false } }) {
                        Text("Reject")
                    }
                    // Approve is always shown here but may be disabled; a null identity reaches
                    // canApproveAdjustment as an empty user id.
                    ErpButton(
                        remember(row) { { decision.value = row to true } },
                        enabled = canApproveAdjustment(row, permissions, vm.identity?.userId.orEmpty()),
                    ) { Text("Approve") }
                }
                if (customerText(row, "requestedBy") == vm.identity?.userId) {
                    Text(
                        "Another authorized user must approve your request.",
                        style = MaterialTheme.typography.bodySmall,
                        color = retailMuted,
                    )
                }
            }
        } else {
            CustomerValue("Available", stockNumber(row.opt("availableQuantity")))
            if (customerText(row, "decisionReason").isNotBlank()) {
                CustomerValue("Decision note", customerText(row, "decisionReason"))
            }
            if (customerText(row, "decidedAt").isNotBlank()) {
                CustomerValue("Decided at", formatTimestamp(customerText(row, "decidedAt")))
            }
        }
    }
}
