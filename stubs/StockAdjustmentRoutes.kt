/*
 * Part of the plain ERP stand-in (see ErpStub.kt): stock adjustment requests of the session's store
 * ("stockAdjustments") against its batches ("stockBatches"), and the store's batch list the request
 * form searches. Approving a request applies it to its batch.
 */
package stubs

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject

private val adjustmentTypes = setOf("PHYSICAL_INCREASE", "PHYSICAL_DECREASE", "DAMAGED", "EXPIRED", "THEFT_SHORTAGE", "DATA_CORRECTION_INCREASE", "DATA_CORRECTION_DECREASE", "EXPIRY_DATE_CORRECTION")
private val increases = setOf("PHYSICAL_INCREASE", "DATA_CORRECTION_INCREASE")

/** A stored batch with its SKU's and product's names, as the app reads batches. */
internal fun ErpStub.batchView(b: JSONObject): JSONObject {
    val sku = find("productSkus", str(b, "skuId")); val product = find("products", str(sku, "productId"))
    return JSONObject(b.toString()).put("productName", str(b, "productName") ?: str(product, "productName")).put("skuCode", str(b, "skuCode") ?: str(sku, "skuCode"))
        .put("variantName", str(sku, "variantName")).put("expiresOn", str(b, "expiryDate")).put("available", b.opt("availableQuantity"))
}

internal fun ErpStub.storeBatches(c: ErpStub.Call) = rows("stockBatches").filter { str(it, "storeId") == c.s.storeId }

private fun ErpStub.storeAdjustments(c: ErpStub.Call) = ofBusiness("stockAdjustments", c).filter { str(it, "storeCode") == str(c.store, "code") }
private fun ErpStub.adjustment(c: ErpStub.Call) = storeAdjustments(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("stock adjustment")
private fun ErpStub.pendingAdjustment(c: ErpStub.Call): JSONObject = adjustment(c).also {
    if (str(it, "status") != "PENDING") fail(409, "ADJUSTMENT_ALREADY_DECIDED", "This adjustment was already ${str(it, "status")?.lowercase()}.")
}
private fun stamp() = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

internal fun ErpStub.stockAdjustmentRoutes() {
    get("/api/v1/stock-adjustments/page", need = "STOCK_ADJUSTMENT_VIEW") { c ->
        val all = storeAdjustments(c)
        val q = c.q("q"); val status = c.q("status"); val type = c.q("type")
        val rows = all.filter { a ->
            (q == null || listOf("adjustmentNumber", "productName", "skuCode", "batchCode").any { str(a, it)?.contains(q, ignoreCase = true) == true }) &&
                (status == null || str(a, "status") == status) && (type == null || str(a, "type") == type)
        }.sortedByDescending { str(it, "adjustmentNumber") }
        val approved = all.filter { str(it, "status") == "APPROVED" }
        page(rows, c).put("pendingCount", all.count { str(it, "status") == "PENDING" }).put("approvedCount", approved.size)
            .put("damagedQuantity", num(approved.filter { str(it, "type") == "DAMAGED" }.sumOf { it.optDouble("quantity", 0.0) }))
            .put("expiredQuantity", num(approved.filter { str(it, "type") == "EXPIRED" }.sumOf { it.optDouble("quantity", 0.0) }))
    }

    post("/api/v1/stock-adjustments", need = "STOCK_ADJUSTMENT_CREATE") { c ->
        val b = c.body
        val requestId = str(b, "requestId")
        // A repeated request id answers with the adjustment it created.
        storeAdjustments(c).firstOrNull { requestId != null && str(it, "requestId") == requestId }?.let { return@post it }
        val batch = storeBatches(c).firstOrNull { str(it, "id") == str(b, "batchId") } ?: bad("INVALID_BATCH", "Select an exact batch of this store.")
        val type = str(b, "type")?.takeIf { it in adjustmentTypes } ?: bad("INVALID_TYPE", "Select an adjustment type.")
        val reason = str(b, "reason")?.trim()?.takeIf { it.length <= 500 } ?: bad("REASON_REQUIRED", "Enter a reason (maximum 500 characters).")
        val row = json("businessCode" to c.s.businessCode, "storeCode" to str(c.store, "code"), "requestId" to requestId, "batchId" to str(batch, "id"),
            "requestedAt" to stamp(), "productName" to str(batchView(batch), "productName"), "skuCode" to str(batchView(batch), "skuCode"), "batchCode" to str(batch, "internalBatchCode"),
            "type" to type, "status" to "PENDING", "reason" to reason, "requestedBy" to c.s.userId, "availableQuantity" to batch.opt("availableQuantity"))
        if (type == "EXPIRY_DATE_CORRECTION") {
            val date = str(b, "requestedExpiryDate")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: bad("EXPIRY_REQUIRED", "Select a corrected expiry date.")
            if (date.isBefore(today())) bad("EXPIRY_IN_PAST", "Corrected expiry cannot be in the past.")
            row.put("previousExpiryDate", str(batch, "expiryDate") ?: JSONObject.NULL).put("requestedExpiryDate", date.toString())
        } else {
            val quantity = str(b, "quantity")?.toBigDecimalOrNull()
            if (quantity == null || quantity <= BigDecimal.ZERO || quantity.stripTrailingZeros().scale() > 4) bad("INVALID_QUANTITY", "Quantity must be positive, with at most 4 decimal places.")
            if (type !in increases && quantity.toDouble() > batch.optDouble("availableQuantity", 0.0)) fail(422, "INSUFFICIENT_STOCK", "The quantity exceeds the batch's available stock.")
            row.put("quantity", num(quantity.toDouble()))
        }
        if (type == "PHYSICAL_INCREASE") {
            val treatment = str(b, "purchaseLedgerTreatment")?.takeIf { it in setOf("DIRECT_PURCHASE", "ALREADY_RECORDED_PO_GRN") } ?: bad("TREATMENT_REQUIRED", "Select purchase ledger treatment.")
            row.put("purchaseLedgerTreatment", treatment)
        }
        val last = storeAdjustments(c).mapNotNull { str(it, "adjustmentNumber")?.substringAfterLast('-')?.toIntOrNull() }.maxOrNull() ?: 0
        insert("stockAdjustments", row.put("adjustmentNumber", "ADJ-" + (last + 1).toString().padStart(4, '0')))
    }

    post("/api/v1/stock-adjustments/{id}/approve", need = "STOCK_ADJUSTMENT_APPROVE") { c ->
        storeAdjustments(c).firstOrNull { str(c.body, "idempotencyKey") != null && str(it, "decisionKey") == str(c.body, "idempotencyKey") }?.let { return@post it }
        val a = pendingAdjustment(c)
        if (str(a, "requestedBy") == c.s.userId) fail(403, "SELF_APPROVAL_NOT_ALLOWED", "Another authorized user must approve your request.")
        // Approval applies the request to its batch.
        find("stockBatches", str(a, "batchId"))?.let { batch ->
            val type = str(a, "type")
            if (type == "EXPIRY_DATE_CORRECTION") batch.put("expiryDate", str(a, "requestedExpiryDate")) else {
                val change = a.optDouble("quantity", 0.0) * if (type in increases) 1 else -1
                val next = batch.optDouble("availableQuantity", 0.0) + change
                if (next < 0) fail(409, "INSUFFICIENT_STOCK", "The batch no longer holds the adjusted quantity.")
                batch.put("availableQuantity", num(next))
            }
            a.put("availableQuantity", batch.opt("availableQuantity"))
        }
        a.put("status", "APPROVED").put("decisionReason", str(c.body, "approvalNote") ?: JSONObject.NULL).put("decidedAt", stamp()).put("decidedBy", c.s.userId).put("decisionKey", str(c.body, "idempotencyKey"))
    }

    post("/api/v1/stock-adjustments/{id}/reject", need = "STOCK_ADJUSTMENT_APPROVE") { c ->
        storeAdjustments(c).firstOrNull { str(c.body, "idempotencyKey") != null && str(it, "decisionKey") == str(c.body, "idempotencyKey") }?.let { return@post it }
        val a = pendingAdjustment(c)
        val reason = str(c.body, "rejectionReason")?.trim()?.takeIf { it.length <= 500 } ?: bad("REASON_REQUIRED", "Enter a rejection reason (maximum 500 characters).")
        a.put("status", "REJECTED").put("decisionReason", reason).put("decidedAt", stamp()).put("decidedBy", c.s.userId).put("decisionKey", str(c.body, "idempotencyKey"))
    }
}
