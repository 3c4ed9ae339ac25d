/*
 * Produces a lazy-list item that draws a panel with one line per dailyTrend entry, labelled by its
 * date and showing net sales and invoice count, or a placeholder when there are none.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

/** Daily net-sales trend panel. */
internal fun SalesTrendItem(data: JSONObject?): @Composable LazyItemScope.() -> Unit = {
    Panel {
        Text("Sales trend", style = MaterialTheme.typography.titleMedium)
        // Null data or an absent dailyTrend array becomes an empty list, which selects the
        // no-sales message.
        val rows = data?.optJSONArray("dailyTrend")?.asObjects().orEmpty()
        if (rows.isEmpty()) {
            Text("No completed sales in this period.")
        } else {
            // Rows keep the array's order, because nothing here sorts them by date.
            rows.forEach { row ->
                CustomerValue(
                    customerText(row, "date"),
                    "${money(row.opt("netSales"))} · ${row.optLong("invoiceCount")} invoices",
                )
            }
        }
    }
}
