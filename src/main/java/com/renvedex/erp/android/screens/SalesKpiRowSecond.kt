/*
 * Returns a lazy-list item lambda that shows average bill, discounts and returns as three
 * equal-weight metrics in a single full-width row, spaced 8 dp.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Second row of the sales KPI grid: average bill, discounts and returns. */
internal fun SalesKpiRowSecond(kpis: JSONObject?): @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // All three values pass through money, so when kpis is null each cell shows whatever money
        // yields for a null argument, unlike the dash used for the invoice count.
        SalesMetric("Average bill", money(kpis?.opt("averageBillValue")), Modifier.weight(1f))
        SalesMetric("Discounts", money(kpis?.opt("totalDiscounts")), Modifier.weight(1f))
        SalesMetric("Returns / refunds", money(kpis?.opt("returnsRefunds")), Modifier.weight(1f))
    }
}
