/*
 * Lays out one compact return entry: its number in bold, then the invoice, refund amount and
 * reason as labelled values.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable internal fun ColumnScope.CompactCustomerReturn(row: JSONObject) {
    Text(customerText(row, "returnNumber"), fontWeight = FontWeight.Bold)
    CustomerValue("Invoice", customerText(row, "invoiceNumber"))
    CustomerValue("Refund", money(row.opt("refundAmount")))
    // A blank reason shows a dash, so the row still has a visible value.
    CustomerValue("Reason", customerText(row, "reason").ifBlank { "—" })
}
