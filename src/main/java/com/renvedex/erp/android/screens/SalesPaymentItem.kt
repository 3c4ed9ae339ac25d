/*
 * Produces a lazy-list item that draws a panel listing each payment mode with its amount and
 * transaction count, or a placeholder sentence when there are no entries.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

/** Payment-mode breakdown panel. */
internal fun SalesPaymentItem(data: JSONObject?): @Composable LazyItemScope.() -> Unit = {
    Panel {
        Text("Payment breakdown", style = MaterialTheme.typography.titleMedium)
        // A null data object, or a payments entry that is missing or not an array, ends as an
        // empty list through orEmpty and takes the placeholder branch.
        val rows = data?.optJSONArray("payments")?.asObjects().orEmpty()
        if (rows.isEmpty()) {
            Text("No completed tenders in this period.")
        } else {
            // A row without transactionCount reads as 0 transactions, since optLong defaults to 0.
            rows.forEach { row ->
                CustomerValue(
                    human(customerText(row, "mode")),
                    "${money(row.opt("amount"))} · ${row.optLong("transactionCount")} transactions",
                )
            }
        }
    }
}
