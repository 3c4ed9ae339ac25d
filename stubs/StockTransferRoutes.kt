/*
 * Part of the plain ERP stand-in (see ErpStub.kt): stock transfers between the stores of a business
 * ("stockTransfers", each keeping its lines). Dispatch takes the quantities off the source batches
 * ("stockBatches"); receive adds them to a batch of the same code at the destination.
 */
package stubs

import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject

private fun stamp() = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

private fun ErpStub.storeTransfers(c: ErpStub.Call) = ofBusiness("stockTransfers", c).filter { str(c.store, "code") in listOf(str(it, "sourceCode"), str(it, "destinationCode")) }

private fun ErpStub.transferView(c: ErpStub.Call, t: JSONObject): JSONObject = JSONObject(t.toString()).apply { remove("lines") }
    .put("sourceName", str(storeByCode(c.s.businessCode, str(t, "sourceCode")), "name")).put("destinationName", str(storeByCode(c.s.businessCode, str(t, "destinationCode")), "name"))
    .put("lineCount", objects(t.optJSONArray("lines")).size)

/** The transfer of the path in the state the action needs, at the store that may act on it. */
private fun ErpStub.transfer(c: ErpStub.Call, status: String, storeKey: String): JSONObject {
    val t = storeTransfers(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("stock transfer")
    if (str(t, "status") != status) fail(409, "TRANSFER_STATE_CONFLICT", "This transfer is ${str(t, "status")?.lowercase()}; refresh the queue.")
    if (str(t, storeKey) != str(c.store, "code")) fail(409, "TRANSFER_STORE_CONFLICT", "This action is not available at the active store.")
    return t
}

internal fun ErpStub.stockTransferRoutes() {
    get("/api/v1/inventory/stock-transfers", need = "STOCK_TRANSFER_VIEW") { c ->
        json("content" to storeTransfers(c).sortedByDescending { str(it, "createdAt") }.map { transferView(c, it) })
    }

    get("/api/v1/inventory/stock-transfers/options", need = "STOCK_TRANSFER_CREATE") { c ->
        json("destinations" to storesOf(c.s.businessCode).filter { str(it, "id") != c.s.storeId }.map { json("id" to str(it, "id"), "name" to str(it, "name")) },
            "batches" to storeBatches(c).filter { str(it, "status") == "ACTIVE" && it.optDouble("availableQuantity", 0.0) > 0 }.map { batchView(it) })
    }

    post("/api/v1/inventory/stock-transfers", need = "STOCK_TRANSFER_CREATE") { c ->
        val b = c.body
        val destination = storesOf(c.s.businessCode).firstOrNull { str(it, "id") == str(b, "destinationStoreId") && str(it, "id") != c.s.storeId }
            ?: bad("INVALID_DESTINATION", "Select a different destination store.")
        val notes = str(b, "notes")?.trim()
        if (notes != null && notes.length > 500) bad("VALIDATION_FAILED", "Notes cannot exceed 500 characters.")
        val lines = objects(b.optJSONArray("lines"))
        if (lines.isEmpty()) bad("LINES_REQUIRED", "Add at least one product batch to the transfer.")
        if (lines.map { str(it, "sourceBatchId") }.distinct().size != lines.size) bad("DUPLICATE_BATCH", "Each source batch can appear only once.")
        val stored = lines.mapIndexed { i, line ->
            val batch = storeBatches(c).firstOrNull { str(it, "id") == str(line, "sourceBatchId") } ?: bad("INVALID_BATCH", "Line ${i + 1}: select a batch of this store.")
            val quantity = str(line, "quantity")?.toBigDecimalOrNull()
            if (quantity == null || quantity <= BigDecimal.ZERO || quantity.stripTrailingZeros().scale() > 4) bad("INVALID_QUANTITY", "Line ${i + 1}: enter a positive quantity with up to 4 decimal places.")
            if (quantity.toDouble() > batch.optDouble("availableQuantity", 0.0)) fail(422, "INSUFFICIENT_STOCK", "Line ${i + 1}: the quantity exceeds the batch's available stock.")
            val view = batchView(batch)
            json("sourceBatchId" to str(batch, "id"), "skuId" to str(batch, "skuId"), "productName" to str(view, "productName"),
                "internalBatchCode" to str(batch, "internalBatchCode"), "mrp" to batch.opt("mrp"), "expiryDate" to str(batch, "expiryDate"), "quantity" to num(quantity.toDouble()))
        }
        val code = str(c.store, "code")
        val number = "ST-$code-" + (ofBusiness("stockTransfers", c).count { str(it, "sourceCode") == code } + 1).toString().padStart(4, '0')
        transferView(c, insert("stockTransfers", json("businessCode" to c.s.businessCode, "transferNumber" to number, "sourceCode" to code, "destinationCode" to str(destination, "code"),
            "status" to "DRAFT", "notes" to notes, "createdAt" to stamp(), "createdBy" to c.s.userId, "lines" to stored)))
    }

    post("/api/v1/inventory/stock-transfers/{id}/dispatch", need = "STOCK_TRANSFER_DISPATCH") { c ->
        val t = transfer(c, "DRAFT", "sourceCode")
        val lines = objects(t.optJSONArray("lines")).map { it to find("stockBatches", str(it, "sourceBatchId")) }
        if (lines.any { (line, batch) -> batch == null || line.optDouble("quantity") > batch.optDouble("availableQuantity", 0.0) }) fail(409, "INSUFFICIENT_STOCK", "A source batch no longer holds the transfer quantity.")
        for ((line, batch) in lines) batch!!.put("availableQuantity", num(batch.optDouble("availableQuantity") - line.optDouble("quantity")))
        transferView(c, t.put("status", "DISPATCHED").put("dispatchedAt", stamp()))
    }

    post("/api/v1/inventory/stock-transfers/{id}/receive", need = "STOCK_TRANSFER_RECEIVE") { c ->
        val t = transfer(c, "DISPATCHED", "destinationCode")
        for (line in objects(t.optJSONArray("lines"))) {
            val batch = storeBatches(c).firstOrNull { str(it, "skuId") == str(line, "skuId") && str(it, "internalBatchCode") == str(line, "internalBatchCode") }
                ?: insert("stockBatches", json("skuId" to str(line, "skuId"), "storeId" to c.s.storeId, "internalBatchCode" to str(line, "internalBatchCode"), "productName" to str(line, "productName"),
                    "mrp" to line.opt("mrp"), "availableQuantity" to 0, "status" to "ACTIVE", "expiryDate" to str(line, "expiryDate")))
            batch.put("availableQuantity", num(batch.optDouble("availableQuantity", 0.0) + line.optDouble("quantity"))).put("status", "ACTIVE")
        }
        transferView(c, t.put("status", "RECEIVED").put("receivedAt", stamp()))
    }

    post("/api/v1/inventory/stock-transfers/{id}/reject", need = "STOCK_TRANSFER_REJECT") { c ->
        val t = transfer(c, "DRAFT", "sourceCode")
        val reason = str(c.body, "reason")?.trim()?.takeIf { it.length <= 500 } ?: bad("REASON_REQUIRED", "Enter a rejection reason.")
        transferView(c, t.put("status", "REJECTED").put("rejectedAt", stamp()).put("rejectionReason", reason))
    }
}
