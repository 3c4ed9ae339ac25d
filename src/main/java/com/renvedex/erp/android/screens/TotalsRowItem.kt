package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows four trade totals side by side; each metric takes weight 1f, so each gets a quarter of the
 * row width after the 8dp gaps.
 */
private class TotalsRowItem(private val totals: TradeTotals) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TradeMetric("Net sales", totals.first.money(), Modifier.weight(1f))
            TradeMetric("Accepted purchases", totals.second.money(), Modifier.weight(1f))
            TradeMetric("Sales refunds", totals.third.money(), Modifier.weight(1f))
            // A null fourth value is shown as the text "Not available" rather than left blank.
            TradeMetric("Snapshot margin", totals.fourth ?: "Not available", Modifier.weight(1f))
        }
    }
}
