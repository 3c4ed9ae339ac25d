/*
 * Renders one invoice row of a lazy list: the item at the given index is cast to JSONObject and
 * shown in a Panel with a bold invoice number, then customer, store, net sales and refunds.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

internal class InvoiceEvidenceItemContent(
    private val items: List<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not a JSONObject throws ClassCastException here.
        val row = items[index] as JSONObject
        Panel {
            Text(row.customerText("invoiceNumber"), fontWeight = FontWeight.Bold)
            // A blank name gets the fallback text.
            CustomerValue("Customer", row.customerText("customerName").ifBlank { "Walk-in customer" })
            CustomerValue("Store", row.customerText("storeName"))
            CustomerValue("Net sales", money(row.opt("netSales")))
            CustomerValue("Refunds", money(row.opt("refunds")))
        }
    }
}
