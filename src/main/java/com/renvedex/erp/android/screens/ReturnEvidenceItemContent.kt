/*
 * Renders one return row of a lazy list inside a Panel: a bold return number, then invoice,
 * customer, refund amount and reason, ending with a status label passed through human(). Items are
 * read by index and cast to JSONObject.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

internal class ReturnEvidenceItemContent(
    private val items: List<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index] as JSONObject
        Panel {
            Text(row.customerText("returnNumber"), fontWeight = FontWeight.Bold)
            CustomerValue("Invoice", row.customerText("invoiceNumber"))
            // A blank name shows the walk-in fallback.
            CustomerValue("Customer", row.customerText("customerName").ifBlank { "Walk-in customer" })
            CustomerValue("Refund", money(row.opt("refundAmount")))
            // A blank reason shows a dash rather than an empty value.
            CustomerValue("Reason", row.customerText("reason").ifBlank { "—" })
            Text(row.customerText("status").human(), style = MaterialTheme.typography.labelMedium)
        }
    }
}
