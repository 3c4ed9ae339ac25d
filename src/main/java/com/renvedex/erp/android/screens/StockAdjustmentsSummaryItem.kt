/*
 * Shows four stock figures from a shared JSON summary as labelled panels, two to a row. Each pair
 * maps a JSON key to its label; chunked(2) splits the four pairs into two rows, and weight gives
 * each panel an equal share of the row width. Each cell reads the state's current object, so
 * replacing the summary redraws the figures.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.retailMuted

import org.json.JSONObject

internal class StockAdjustmentsSummaryItem(
    private val summary: MutableState<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val cards = listOf(
            "pendingCount" to "Pending approval",
            "approvedCount" to "Approved",
            "damagedQuantity" to "Damaged units",
            "expiredQuantity" to "Expired units",
        )
        // Two summary panels per row.
        cards.chunked(2).forEach { rowCards ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                rowCards.forEach { (key, label) ->
                    Panel(Modifier.weight(1f)) {
                        // opt yields null when the summary is null or lacks the key, and that null
                        // is passed on to stockNumber for display.
                        SummaryCell(label, key, summary)
                    }
                }
            }
            // A gap follows every row, including the last one.
            Spacer(Modifier.height(8.dp))
        }
    }

}

/** One summary figure; a dash until the first page has loaded. */
@Composable
private fun SummaryCell(label: String, key: String, summary: MutableState<JSONObject?>) {
    Text(label, style = MaterialTheme.typography.bodySmall, color = retailMuted)
    Text(stockNumber(summary.value?.opt(key)), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}
