/*
 * Lays out one receipt's summary in a column: the receipt number and supplier as headings, then
 * labelled values, then a button that hands the receipt to the shared detail state. Every value is
 * read from the receipt JSON by key.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable
internal fun ColumnScope.ReceiptDetailsPanel(
    receipt: JSONObject,
    detail: MutableState<JSONObject?>
) {
    Text(
        text = customerText(receipt, "receiptNumber"),
        fontWeight = FontWeight.Bold
    )
    Text(
        text = customerText(receipt, "supplierName"),
        fontWeight = FontWeight.SemiBold
    )
    CustomerValue("Received", formatTimestamp(customerText(receipt, "receivedAt")))
    CustomerValue("Source", customerText(receipt, "sourceType").replace('_', ' '))
    // A blank invoice number or PO reference is shown as a dash, so these rows never appear empty.
    CustomerValue("Invoice", customerText(receipt, "supplierInvoiceNumber").ifBlank { "—" })
    CustomerValue("PO reference", customerText(receipt, "externalPoReference").ifBlank { "—" })
    // optInt yields 0 when lineCount is missing or not a number, so such a receipt shows "0 / "
    // followed by the quantity.
    CustomerValue("Lines / quantity", receipt.optInt("lineCount").toString() + " / " + stockNumber(receipt.opt("totalQuantity")))
    // The click handler is rebuilt only when the receipt changes.
    val onOpen = remember(receipt) { ReceiptDetailAction(receipt, detail) }
    OutlinedButton(onClick = onOpen) {
        Text("View details")
    }
}
