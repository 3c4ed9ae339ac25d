/*
 * Turns cart items into an ERP quote request and posts it through the caller's request function.
 * Each cart line must name a batch and carry a positive price. Discount, free quantity and tax
 * rate are sent as zero, with prices treated as tax-inclusive.
 */
package com.renvedex.erp.android.screens

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prices the selected batch quantities through ERP's quote calculator.
 */
internal suspend fun quoteSelectedBatches(
    cart: JSONArray,
    customerId: String?,
    points: String,
    request: suspend (String, JSONObject) -> Any,
): JSONObject {
    // Unparseable points text is sent as zero redeemed points, not rejected.
    val body = JSONObject()
        .put("redeemedPoints", points.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    customerId?.takeIf(String::isNotBlank)?.let { body.put("customerId", it) }
    val lines = JSONArray()
    cart.objects().forEach { item ->
        val batchId = item.customerText("batchId")
        require(batchId.isNotBlank()) {
            "Select the physical batch for ${item.customerText("name").ifBlank { "this item" }}."
        }
        // MRP is preferred over rate: with mrp "0" and rate "45", the unit price is 45.
        val price = item.customerText("mrp").toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
            ?: item.customerText("rate").toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
            ?: throw IllegalArgumentException("Reload the selected product's batch price.")
        // A non-numeric quantity string makes the BigDecimal constructor throw
        // NumberFormatException.
        lines.put(
            JSONObject()
                .put("skuId", item.getString("skuId"))
                .put("batchId", batchId)
                .put("quantity", BigDecimal(item.getString("quantity")))
                .put("unitPrice", price)
                .put("freeQuantity", BigDecimal.ZERO)
                .put("discountAmount", BigDecimal.ZERO)
                .put("taxRate", BigDecimal.ZERO)
                .put("taxInclusive", true),
        )
    }
    body.put("lines", lines)
    // Any non-object response becomes an IllegalStateException.
    return request("/api/v1/pos/quotes/calculate", body) as? JSONObject
        ?: error("ERP did not return the bill totals.")
}
