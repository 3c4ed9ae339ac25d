/*
 * Validates and builds stock transfer drafts, and lists the transfer actions available to the
 * current store. transferDraftBody checks one batch line against the source batch's available
 * stock. multiTransferDraftBody runs each selection through that single-line builder, lifts out
 * its line object, and prefixes any error with the line number and product name. transferActions
 * depends on status and on the store's role: the source can dispatch or reject a DRAFT, and the
 * destination can receive a DISPATCHED transfer.
 */
package com.renvedex.erp.android.screens

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

const val transferApi = "/api/v1/inventory/stock-transfers"

internal fun transferActions(row: JSONObject, storeCode: String, permissions: Set<String>): List<String> {
    // A blank store code yields no actions at all.
    if (storeCode.isBlank()) return emptyList()
    return buildList {
        if (row.customerText("status") == "DRAFT" && row.customerText("sourceCode") == storeCode) {
            if ("STOCK_TRANSFER_DISPATCH" in permissions) add("dispatch")
            if ("STOCK_TRANSFER_REJECT" in permissions) add("reject")
        }
        if (row.customerText("status") == "DISPATCHED" &&
            row.customerText("destinationCode") == storeCode &&
            "STOCK_TRANSFER_RECEIVE" in permissions
        ) add("receive")
    }
}

internal fun transferDraftBody(
    destination: String,
    source: String,
    batch: JSONObject?,
    quantity: String,
    notes: String,
): JSONObject {
    if (destination.isBlank() || destination == source) throw IllegalArgumentException("Select a different destination store.")
    if (batch == null || batch.customerText("id").isBlank()) throw IllegalArgumentException("Select a source batch from the search results.")
    val requested = quantity.trim().toBigDecimalOrNull()
    // The minimum is 0.0001 with at most 4 decimal places, so "0.00005" is rejected and "2.50"
    // passes.
    if (requested == null || requested < BigDecimal("0.0001") ||
        requested.stripTrailingZeros().scale() > 4
    ) throw IllegalArgumentException("Enter a positive quantity with up to 4 decimal places.")
    // An available value that can't be parsed is treated the same as an exceeded quantity.
    val available = batch.customerText("available").toBigDecimalOrNull()
    if (available == null || requested > available) {
        throw IllegalArgumentException("Quantity exceeds the source batch's available stock. Refresh batch options.")
    }
    if (notes.trim().length > 500) throw IllegalArgumentException("Notes cannot exceed 500 characters.")
    // Blank notes are put as a Kotlin null, which org.json treats as removing the key, so "notes"
    // is omitted rather than sent as null.
    return JSONObject()
        .put("destinationStoreId", destination)
        .put("notes", notes.trim().ifBlank { null })
        .put("lines", JSONArray().put(JSONObject()
            .put("sourceBatchId", batch.getString("id"))
            .put("quantity", requested)))
}

internal fun multiTransferDraftBody(
    destination: String,
    source: String,
    selected: List<TransferSelection>,
    notes: String,
): JSONObject {
    if (selected.isEmpty()) throw IllegalArgumentException("Add at least one product batch to the transfer.")
    // Two selections that share a batch id are rejected before any line is validated.
    if (selected.map { it.batch.customerText("id") }.distinct().size != selected.size) {
        throw IllegalArgumentException("Each source batch can appear only once.")
    }
    val lines = JSONArray()
    // Each line is validated through the single-line builder; errors are prefixed with the line number.
    selected.forEachIndexed { index, selection ->
        try {
            lines.put(transferDraftBody(destination, source, selection.batch, selection.quantity, notes)
                .getJSONArray("lines").getJSONObject(0))
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("Line ${index + 1} (${selection.batch.customerText("productName")}): ${error.message}")
        }
    }
    return JSONObject()
        .put("destinationStoreId", destination)
        .put("notes", notes.trim().ifBlank { null })
        .put("lines", lines)
}
