/*
 * Lays out one transfer row's details in a column, then one outlined button for each action the
 * row allows. Transfer number, route, line count and status always appear. Each timestamp appears
 * only when set, and the rejection reason appears only when present. A button does not run its
 * action. It resets the decision error and the reason to empty strings, then stores the row and
 * action pair in decisionState for a later confirmation step.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.retailOrange
import org.json.JSONObject

internal class StockTransferDetailColumn(
    private val row: JSONObject,
    private val permissions: Set<String>,
    private val storeCodeState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val decisionErrorState: MutableState<String?>,
    private val decisionState: MutableState<Pair<JSONObject, String>?>,
    private val loadedState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(panel: ColumnScope) {
        Text(
            customerText(row,"transferNumber"),
            color = retailOrange,
            fontWeight = FontWeight.Bold
        )
        Text(
            "${customerText(row,"sourceName")} → ${customerText(row,"destinationName")}",
            fontWeight = FontWeight.SemiBold
        )
        CustomerValue("Lines", customerText(row,"lineCount"))
        CustomerValue("Status", customerText(row,"status"))
        // Only the timestamps that are set are shown
        listOf(
            "createdAt" to "Created",
            "dispatchedAt" to "Dispatched",
            "receivedAt" to "Received",
            "rejectedAt" to "Rejected"
        ).forEach { (field, label) ->
            val value = customerText(row,field).takeIf{it.isNotBlank()}
            // Blank values are skipped before formatting, so formatTimestamp never sees them. A
            // row with createdAt and dispatchedAt set but receivedAt and rejectedAt blank shows
            // just two date lines.
            if (value != null) CustomerValue(label, formatTimestamp(value))
        }
        // A blank reason is treated as absent, following the same rule as the timestamps.
        val rejectionReason = customerText(row,"rejectionReason").takeIf{it.isNotBlank()}
        if (rejectionReason != null) CustomerValue("Rejection reason", rejectionReason)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The action list depends on the row, the current store code and permissions. Because
            // storeCodeState.value is read here, a store change recomposes the buttons. Buttons
            // stay disabled until loadedState is true, and while busyState or loadingState is set.
            transferActions(row, storeCodeState.value, permissions).forEach { action ->
                OutlinedButton(
                    onClick = {
                        decisionErrorState.value = ""
                        reasonState.value = ""
                        decisionState.value = row to action
                    },
                    enabled = loadedState.value && !busyState.value && !loadingState.value
                ) { Text(action.replaceFirstChar { it.uppercase() }) }
            }
        }
    }
}
