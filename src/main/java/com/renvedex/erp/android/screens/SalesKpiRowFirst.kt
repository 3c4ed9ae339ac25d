/*
 * Builds a lazy-list item lambda that lays out three sales metrics in one full-width row, each
 * weighted equally and spaced 8 dp apart, with values read from a KPI JSON object that may be
 * null.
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

/** First row of the sales KPI grid: gross sales, net sales and invoice count. */
internal fun SalesKpiRowFirst(kpis: JSONObject?): @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SalesMetric("Gross sales", money(kpis?.opt("grossSales")), Modifier.weight(1f))
        SalesMetric("Net sales", money(kpis?.opt("netSales")), Modifier.weight(1f))
        // Because optLong returns 0 for a missing key, the dash appears only when kpis itself is
        // null; an object without invoiceCount shows 0.
        SalesMetric("Invoices", kpis?.optLong("invoiceCount")?.toString() ?: "—", Modifier.weight(1f))
    }
}
