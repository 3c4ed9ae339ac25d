/*
 * Lays out the full detail of one posted receipt line from its JSON: product, SKU and HSN, batch,
 * quantity and cost, dates, prices, discount, tax and invoice amount. Blank optional fields show a
 * dash.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import org.json.JSONObject

@Composable
internal fun ColumnScope.ReceiptLineDetailContent(line: JSONObject) {
    Text(customerText(line, "productName"), fontWeight = FontWeight.Bold)
    Text("${customerText(line, "skuCode")} · HSN ${customerText(line, "hsnCode").ifBlank { "—" }}")
    CustomerValue("Batch", customerText(line, "batchCode"))
    CustomerValue("Supplier batch", customerText(line, "supplierBatchNumber").ifBlank { "—" })
    CustomerValue("Quantity / purchase cost", "${stockNumber(line.opt("quantity"))} / ${money(line.opt("purchaseCost"))}")
    CustomerValue("Manufactured / expiry", "${customerText(line, "manufacturedOn").ifBlank { "—" }} / ${customerText(line, "expiresOn").ifBlank { "—" }}")
    CustomerValue("MRP / selling", "${money(line.opt("mrp"))} / ${money(line.opt("sellingPrice"))}")
    CustomerValue("Discount", "${customerText(line, "discountPercent")}%")
    CustomerValue("Tax", "${customerText(line, "taxProfileName")} · ${customerText(line, "taxRate")}% · ${customerText(line, "taxPricingMode")}")
    // The amount is checked for JSON null first, so a null value shows a dash instead of being
    // passed to money.
    CustomerValue("Invoice line amount", if (!line.isNull("invoiceLineAmount")) money(line.opt("invoiceLineAmount")) else "—")
    // Only the exact source value LEGACY_RECONSTRUCTED gets the reconstruction note. Any other or
    // missing value shows the note about values captured at posting.
    Text(
        if (customerText(line, "snapshotSource") == "LEGACY_RECONSTRUCTED") "Historical values reconstructed from the current batch record." else "Commercial values captured at posting.",
        style = MaterialTheme.typography.bodySmall
    )
}
