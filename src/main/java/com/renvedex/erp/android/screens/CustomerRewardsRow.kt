/*
 * Lays out one compact reward-point movement: its type, passed through human, as a bold heading,
 * then the point change, the resulting balance and the reason.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable internal fun ColumnScope.CompactCustomerReward(row: JSONObject) {
    Text(human(customerText(row, "movementType")), fontWeight = FontWeight.Bold)
    CustomerValue("Points", customerText(row, "delta"))
    CustomerValue("Balance after", customerText(row, "balanceAfter"))
    // A blank reason is replaced by a dash.
    CustomerValue("Reason", customerText(row, "reason").ifBlank { "—" })
}
