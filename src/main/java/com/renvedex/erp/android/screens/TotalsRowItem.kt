/*
 * Shows four trade totals in one full-width row. Each metric gets an equal share through weight
 * 1f, with 8 dp gaps between them.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TotalsRowItem(private val totals: TradeTotals) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first three totals are formatted with money before display.
            SalesMetric("Net sales", money(totals.netSales), Modifier.weight(1f))
            SalesMetric("Accepted purchases", money(totals.acceptedPurchases), Modifier.weight(1f))
            SalesMetric("Sales refunds", money(totals.salesRefunds), Modifier.weight(1f))
            // The snapshot margin is nullable and shown as is, without money formatting. A null
            // value shows "Not available" instead.
            SalesMetric("Snapshot margin", totals.snapshotMargin ?: "Not available", Modifier.weight(1f))
        }
    }
}
