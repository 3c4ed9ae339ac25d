/*
 * Renders the dropdown rows for batch search results and marks batches that are already in the
 * transfer selection. The caller holds the selection state. The current selection arrives as a
 * list, and changes go back only through setSelected, which receives a new combined list. Disabled
 * rows report empty or truncated results.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import java.math.BigDecimal
import org.json.JSONObject

// Lists at most 80 matching batches; picking one adds it with a quantity of min(available, 1).
@Composable
internal fun ColumnScope.BatchSearchMenuContent(
    matches: List<JSONObject>,
    selected: List<TransferSelection>,
    setSelected: (List<TransferSelection>) -> Unit
) {
    for (match in matches.take(80)) {
        // A match counts as added when any selected batch has the same "id" text, which drives the
        // highlight, the bold title and the "Added" label.
        val selectedMatch: Boolean = selected.any { it.batch.customerText("id") == match.customerText("id") }
        DropdownMenuItem(
            text = {
                MatchTitle(match, selectedMatch)
            },
            onClick = {
                if (!selectedMatch) {
                    setSelected(
                        selected + TransferSelection(
                            match,
                            (match.customerText("available").toBigDecimalOrNull() ?: BigDecimal.ZERO)
                                .min(BigDecimal.ONE)
                                .stripTrailingZeros()
                                .toPlainString()
                        )
                    )
                }
            },
            modifier = Modifier.background(if (selectedMatch) Color(0xFFFFF0DF) else Color.Transparent),
            trailingIcon = {
                MatchSubtitle(selectedMatch)
            }
        )
        HorizontalDivider()
    }
    if (matches.isEmpty()) {
        DropdownMenuItem(
            text = { Text("No matches; add by code") },
            onClick = {},
            enabled = false
        )
    }
    // This row appears below the first 80 rows whenever results were cut off.
    if (matches.size > 80) {
        DropdownMenuItem(
            text = { Text("Showing first 80 results") },
            onClick = {},
            enabled = false
        )
    }
}

@Composable
private fun MatchTitle(match: JSONObject, selected: Boolean) {
    // The available amount is formatted by stockNumber from the raw JSON value, not through
    // customerText like the other fields.
    Text("${match.customerText("productName")} · ${match.customerText("internalBatchCode")} · ${stockNumber(match.opt("available"))} available", fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
}

@Composable
private fun MatchSubtitle(selected: Boolean) {
    Text(if (selected) "Added" else "Add")
}
