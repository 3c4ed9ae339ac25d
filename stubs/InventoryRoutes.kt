/*
 * Part of the plain ERP stand-in (stubs/ErpStub.kt): batch inventory of the session's store
 * ("stockBatches"), accepted goods receipts ("tradePurchases", which the product trade report also
 * reads), receipt drafts, posting a receipt and the batch actions. It keeps what the app sends in
 * those collections and answers from them.
 */
package stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import stubs.ErpStub.Call

private const val api = "/api/v1/inventory"

internal fun ErpStub.inventoryRoutes() {
    fun at() = Instant.ofEpochMilli(now()).toString()
    fun skuOf(b: JSONObject?) = find("productSkus", str(b, "skuId"))
    fun productOf(sku: JSONObject?) = find("products", str(sku, "productId"))
    fun expiry(b: JSONObject) = str(b, "expiryDate")?.let(LocalDate::parse)
    fun daysLeft(b: JSONObject) = expiry(b)?.let { ChronoUnit.DAYS.between(today(), it) }
    fun decimal(v: Any?) = v?.toString()?.toBigDecimalOrNull()
    fun selling(mrp: BigDecimal, discount: BigDecimal) = mrp.multiply(BigDecimal(100).subtract(discount)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
    fun taxRate(tax: JSONObject?) = str(tax, "code")?.filter(Char::isDigit)?.toIntOrNull()
    fun batchView(b: JSONObject): JSONObject {
        val sku = skuOf(b)
        val tax = find("taxProfiles", str(b, "taxProfileId") ?: str(sku, "taxProfileId"))
        val mrp = decimal(b.opt("mrp")) ?: decimal(sku?.opt("mrp")) ?: BigDecimal.ZERO
        val discount = decimal(b.opt("discountPercent")) ?: decimal(sku?.opt("discountPercent")) ?: BigDecimal.ZERO
        return json("id" to str(b, "id"), "skuId" to str(b, "skuId"), "productName" to str(productOf(sku), "productName"), "skuCode" to str(sku, "skuCode"),
            "variantName" to str(sku, "variantName"), "internalBatchCode" to str(b, "internalBatchCode"), "supplierName" to str(b, "supplierName"),
            "supplierBatchNumber" to str(b, "supplierBatchNumber"), "availableQuantity" to b.opt("availableQuantity"),
            "receivedQuantity" to (b.opt("receivedQuantity") ?: b.opt("availableQuantity")), "expiresOn" to str(b, "expiryDate"), "daysToExpiry" to daysLeft(b),
            "mrp" to mrp, "discountPercent" to discount, "sellingPrice" to (decimal(b.opt("sellingPrice")) ?: selling(mrp, discount)),
            "taxProfileId" to str(tax, "id"), "taxProfileName" to str(tax, "name"), "taxRate" to taxRate(tax),
            "purchaseCost" to (b.opt("purchaseCost") ?: sku?.opt("costPrice")), "status" to str(b, "status"))
    }
    fun active(b: JSONObject) = str(b, "status") == "ACTIVE"
    fun nearExpiry(b: JSONObject) = active(b) && daysLeft(b)?.let { it in 0..30 } == true
    fun barcodesOf(b: JSONObject) = rows("barcodeMappings").filter { it.optBoolean("active", true) && str(it, "skuId") == str(b, "skuId") && (str(it, "batchId") ?: str(b, "id")) == str(b, "id") }
        .mapNotNull { str(it, "barcodeValue") }

    get("$api/stock-batches/page", need = "INVENTORY_STOCK_VIEW|STOCK_ADJUSTMENT_CREATE") { c ->
        val q = c.q("q")?.lowercase()
        val list = storeBatches(c).filter { b ->
            when (c.q("filter")) { "active-batches" -> active(b) && b.optDouble("availableQuantity") > 0; "near-expiry" -> nearExpiry(b); else -> true }
        }.map { it to batchView(it) }.filter { (b, v) ->
            q == null || q in barcodesOf(b) || listOf("skuCode", "productName", "variantName", "internalBatchCode", "supplierBatchNumber", "supplierName").any { str(v, it)?.lowercase()?.contains(q) == true }
        }.map { it.second }.sortedWith(compareBy({ str(it, "productName") }, { str(it, "expiresOn") ?: "9999" }))
        page(list, c)
    }
    get("$api/stock-batches/summary", need = "INVENTORY_STOCK_VIEW") { c ->
        val live = storeBatches(c).filter(::active)
        json("totalAvailable" to num(live.sumOf { it.optDouble("availableQuantity") }), "activeBatches" to live.count { it.optDouble("availableQuantity") > 0 },
            "nearExpiryBatches" to storeBatches(c).count(::nearExpiry))
    }
    get("$api/stock-batches/barcodes", need = "INVENTORY_STOCK_VIEW") { c ->
        JSONArray(storeBatches(c).filter { it.optDouble("availableQuantity") > 0 }.flatMap { b -> barcodesOf(b).map { json("barcodeValue" to it, "skuCode" to str(skuOf(b), "skuCode")) } }.distinctBy { str(it, "barcodeValue") })
    }
    fun batch(c: Call) = storeBatches(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("stock batch")
    fun reason(c: Call) = str(c.body, "reason")?.trim()?.takeIf { it.length <= 500 } ?: bad("REASON_REQUIRED", "Enter the reason for this change.")
    fun event(c: Call, b: JSONObject, action: String, reason: String, before: Any? = null) {
        insert("batchEvents", json("batchId" to str(b, "id"), "action" to action, "reason" to reason, "before" to before, "by" to str(c.user, "displayName"), "at" to at()))
        b.put("modifiedBy", str(c.user, "displayName")).put("modifiedAt", at())
    }
    post("$api/stock-batches/{id}/block", need = "STOCK_ADJUSTMENT_CREATE") { c ->
        val b = batch(c); val why = reason(c)
        if (str(b, "status") == "BLOCKED") fail(409, "BATCH_ALREADY_BLOCKED", "This batch is already blocked.")
        event(c, b, "BLOCK", why)
        batchView(b.put("statusBeforeBlock", str(b, "status")).put("status", "BLOCKED"))
    }
    post("$api/stock-batches/{id}/unblock", need = "STOCK_ADJUSTMENT_APPROVE") { c ->
        val b = batch(c); val why = reason(c)
        if (str(b, "status") != "BLOCKED") fail(409, "BATCH_NOT_BLOCKED", "This batch is not blocked.")
        event(c, b, "UNBLOCK", why)
        batchView(b.put("status", str(b, "statusBeforeBlock") ?: "ACTIVE"))
    }
    post("$api/stock-batches/{id}/commercial-correction", need = "BATCH_COMMERCIAL_CORRECT") { c ->
        val b = batch(c); val why = reason(c)
        val mrp = decimal(c.body.opt("mrp"))?.takeIf { it.signum() > 0 } ?: bad("INVALID_MRP", "Enter a valid MRP.")
        val discount = decimal(c.body.opt("discountPercent"))?.takeIf { it.signum() >= 0 && it <= BigDecimal(100) } ?: bad("INVALID_DISCOUNT", "Discount must be between 0 and 100%.")
        val tax = find("taxProfiles", str(c.body, "taxProfileId")) ?: bad("INVALID_TAX_PROFILE", "Select a tax profile.")
        event(c, b, "COMMERCIAL_CORRECTION", why, batchView(b))
        batchView(b.put("mrp", mrp).put("discountPercent", discount).put("sellingPrice", selling(mrp, discount)).put("taxProfileId", str(tax, "id")))
    }

    // ------------------------------------------------------------ goods receipts
    fun storeCode(c: Call) = str(c.store, "code")
    fun lineView(line: JSONObject): JSONObject {
        val sku = rows("productSkus").firstOrNull { str(it, "skuCode") == str(line, "skuCode") }
        val tax = find("taxProfiles", str(line, "taxProfileId") ?: str(sku, "taxProfileId"))
        val quantity = decimal(line.opt("quantity")) ?: BigDecimal.ZERO
        val cost = decimal(line.opt("cost")) ?: BigDecimal.ZERO
        return json("productName" to (str(productOf(sku), "productName") ?: str(rows("stockLevels").firstOrNull { str(it, "skuCode") == str(line, "skuCode") }, "productName")),
            "skuCode" to str(line, "skuCode"), "hsnCode" to str(sku, "hsnCode"), "batchCode" to str(line, "batchCode"), "supplierBatchNumber" to str(line, "supplierBatchNumber"),
            "quantity" to quantity, "purchaseCost" to cost, "manufacturedOn" to str(line, "manufacturedOn"), "expiresOn" to str(line, "expiresOn"),
            "mrp" to (line.opt("mrp") ?: sku?.opt("mrp")), "sellingPrice" to (line.opt("sellingPrice") ?: sku?.opt("sellingPrice")),
            "discountPercent" to (line.opt("discountPercent") ?: sku?.opt("discountPercent") ?: 0), "taxProfileName" to str(tax, "name"), "taxRate" to taxRate(tax),
            "taxPricingMode" to "INCLUSIVE", "invoiceLineAmount" to quantity.multiply(cost), "snapshotSource" to (str(line, "snapshotSource") ?: "LEGACY_RECONSTRUCTED"))
    }
    fun receiptView(r: JSONObject): JSONObject {
        val lines = objects(r.optJSONArray("lines"))
        return json("id" to str(r, "id"), "receiptNumber" to str(r, "receiptNumber"), "supplierName" to str(r, "supplierName"),
            "receivedAt" to (str(r, "receivedAt") ?: "${today().minusDays(r.optLong("daysAgo"))}T10:00:00Z"), "sourceType" to (str(r, "sourceType") ?: "SUPPLIER_RECEIPT"),
            "supplierInvoiceNumber" to str(r, "supplierInvoiceNumber"), "externalPoReference" to str(r, "externalPoReference"), "lineCount" to lines.size,
            "totalQuantity" to num(lines.sumOf { it.optDouble("quantity") }), "lines" to lines.map(::lineView))
    }
    fun accepted(c: Call) = ofBusiness("tradePurchases", c).filter { str(it, "storeCode") == storeCode(c) && str(it, "status") == "ACCEPTED" }
    get("$api/goods-receipts", need = "GOODS_RECEIPT_VIEW") { c ->
        val q = c.q("q")?.lowercase()
        page(accepted(c).filter { r -> q == null || listOf("receiptNumber", "supplierName", "supplierInvoiceNumber").any { str(r, it)?.lowercase()?.contains(q) == true } }
            .sortedWith(compareBy<JSONObject> { it.optLong("daysAgo") }.thenByDescending { str(it, "receiptNumber") }).map(::receiptView), c)
    }
    fun supplier(c: Call, id: String?) = ofBusiness("suppliers", c).firstOrNull { it.optBoolean("active", true) && str(it, "id") == id } ?: bad("INVALID_SUPPLIER", "Select a supplier.")
    get("$api/goods-receipt-options/skus", need = "GOODS_RECEIPT_CREATE") { c ->
        val supplierId = str(supplier(c, c.q("supplierId")), "id")
        val q = c.q("q")?.lowercase()
        val options = ofBusiness("products", c).filter { p -> p.optBoolean("active", true) && strings(p.optJSONArray("supplierIds")).let { it.isEmpty() || supplierId in it } }
            .flatMap { p -> rows("productSkus").filter { str(it, "productId") == str(p, "id") && it.optBoolean("active", true) }.map { p to it } }
            .filter { (p, s) ->
                q == null || listOf(str(p, "productName"), str(s, "skuCode"), str(s, "variantName")).any { it?.lowercase()?.contains(q) == true } ||
                    rows("barcodeMappings").any { it.optBoolean("active", true) && str(it, "skuId") == str(s, "id") && str(it, "barcodeValue") == c.q("q") }
            }
        JSONArray(options.take(c.q("size")?.toIntOrNull() ?: 50).map { (p, s) ->
            val tax = find("taxProfiles", str(s, "taxProfileId"))
            val pricing = rows("storeSkuPricing").firstOrNull { str(it, "skuId") == str(s, "id") && str(it, "storeId") == c.s.storeId }
            val tiers = objects(pricing?.optJSONArray("tiers")).ifEmpty { listOf(json("mrp" to s.opt("mrp"), "discountPercent" to (s.opt("discountPercent") ?: 0))) }
            json("sku" to json("id" to str(s, "id"), "skuCode" to str(s, "skuCode"), "variantName" to str(s, "variantName"), "hsnCode" to str(s, "hsnCode"),
                    "batchManaged" to s.optBoolean("batchManaged"), "expiryManaged" to s.optBoolean("expiryManaged")),
                "productName" to str(p, "productName"), "skuCode" to str(s, "skuCode"), "variantName" to str(s, "variantName"),
                "taxProfileId" to str(tax, "id"), "taxProfileName" to str(tax, "name"),
                "batches" to storeBatches(c).filter { str(it, "skuId") == str(s, "id") && active(it) }.map(::batchView),
                "priceTiers" to tiers.map { t -> json("mrp" to t.opt("mrp"), "discountPercent" to t.opt("discountPercent"),
                    "sellingPrice" to selling(decimal(t.opt("mrp")) ?: BigDecimal.ZERO, decimal(t.opt("discountPercent")) ?: BigDecimal.ZERO)) })
        })
    }
    post("$api/goods-receipts", need = "GOODS_RECEIPT_CREATE") { c ->
        val b = c.body
        val requestId = str(b, "requestId") ?: bad("REQUEST_ID_REQUIRED", "Send a request id.")
        // The same request again (an answer lost on the way) gets the receipt it already made.
        rows("tradePurchases").firstOrNull { str(it, "requestId") == requestId }?.let { return@post receiptView(it) }
        val supplier = supplier(c, str(b, "supplierId"))
        val lines = objects(b.optJSONArray("lines"))
        if (lines.size !in 1..200) bad("INVALID_LINES", "A receipt needs 1 to 200 lines.")
        for ((key, max) in listOf("supplierInvoiceNumber" to 80, "externalPoReference" to 100, "notes" to 500)) if ((str(b, key)?.length ?: 0) > max) bad("VALIDATION_FAILED", "$key is too long.")
        val checked = lines.mapIndexed { i, line ->
            fun refuse(message: String): Nothing = fail(422, "INVALID_RECEIPT_LINE", "Receipt line ${i + 1}: $message")
            val sku = rows("productSkus").firstOrNull { str(it, "id") == str(line, "skuId") && it.optBoolean("active", true) && str(productOf(it), "businessCode") == c.s.businessCode }
                ?: refuse("Select a mapped product / SKU.")
            val quantity = decimal(line.opt("quantity"))?.takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= 4 } ?: refuse("Received quantity must be positive, with at most 4 decimal places.")
            val existing = str(line, "existingBatchId")?.let { id -> storeBatches(c).firstOrNull { str(it, "id") == id && str(it, "skuId") == str(sku, "id") && str(it, "status") != "BLOCKED" } ?: refuse("Select an open batch of this SKU.") }
            if (existing == null) {
                if (sku.optBoolean("batchManaged") && str(line, "supplierBatchNumber") == null) refuse("Supplier batch number is required for this SKU.")
                val expires = str(line, "expiresOn")?.let(LocalDate::parse)
                val made = str(line, "manufacturedOn")?.let(LocalDate::parse)
                if (sku.optBoolean("expiryManaged") && expires == null) refuse("Expiry date is required for this SKU.")
                if (expires != null && expires.isBefore(today())) refuse("Expired stock cannot be accepted.")
                if (expires != null && made != null && expires.isBefore(made)) refuse("Expiry cannot be before manufacturing date.")
                find("taxProfiles", str(line, "taxProfileId")) ?: refuse("This SKU needs a tax profile before posting.")
                val mrp = decimal(line.opt("mrp"))?.takeIf { it.signum() > 0 } ?: refuse("Enter a valid MRP.")
                if ((decimal(line.opt("sellingPrice")) ?: refuse("Enter a valid selling price.")) > mrp) refuse("Selling price cannot exceed MRP.")
                decimal(line.opt("purchaseCost"))?.takeIf { it.signum() > 0 } ?: refuse("Enter a valid purchase cost.")
            }
            Triple(line, sku, existing) to quantity
        }
        val code = storeCode(c)
        val number = (ofBusiness("tradePurchases", c).filter { str(it, "storeCode") == code }.mapNotNull { str(it, "receiptNumber")?.substringAfterLast('-')?.toIntOrNull() }.maxOrNull() ?: 0) + 1
        val receiptLines = checked.map { (parts, quantity) ->
            val (line, sku, existing) = parts
            val batch = existing?.apply {
                put("availableQuantity", decimal(opt("availableQuantity"))!!.add(quantity)).put("receivedQuantity", (decimal(opt("receivedQuantity")) ?: BigDecimal.ZERO).add(quantity))
            } ?: insert("stockBatches", json("businessCode" to c.s.businessCode, "skuId" to str(sku, "id"), "storeId" to c.s.storeId,
                "internalBatchCode" to "B-${str(sku, "skuCode")}-%02d".format(storeBatches(c).count { str(it, "skuId") == str(sku, "id") } + 1),
                "supplierName" to str(supplier, "name"), "supplierBatchNumber" to str(line, "supplierBatchNumber"), "mrp" to decimal(line.opt("mrp")),
                "sellingPrice" to decimal(line.opt("sellingPrice")), "purchaseCost" to decimal(line.opt("purchaseCost")), "taxProfileId" to str(line, "taxProfileId"),
                "discountPercent" to decimal(line.opt("mrp"))!!.subtract(decimal(line.opt("sellingPrice"))).multiply(BigDecimal(100)).divide(decimal(line.opt("mrp")), 2, RoundingMode.HALF_UP),
                "availableQuantity" to quantity, "receivedQuantity" to quantity, "status" to "ACTIVE", "expiryDate" to str(line, "expiresOn"), "manufacturedOn" to str(line, "manufacturedOn"),
                "createdBy" to str(c.user, "displayName"), "createdAt" to at(), "modifiedBy" to str(c.user, "displayName"), "modifiedAt" to at()))
            val view = batchView(batch)
            json("skuCode" to str(sku, "skuCode"), "quantity" to quantity, "cost" to view.opt("purchaseCost"), "batchId" to str(batch, "id"), "batchCode" to str(batch, "internalBatchCode"),
                "supplierBatchNumber" to view.opt("supplierBatchNumber"), "manufacturedOn" to str(batch, "manufacturedOn"), "expiresOn" to view.opt("expiresOn"), "mrp" to view.opt("mrp"),
                "sellingPrice" to view.opt("sellingPrice"), "discountPercent" to view.opt("discountPercent"), "taxProfileId" to view.opt("taxProfileId"), "snapshotSource" to "POSTED")
        }
        rows("goodsReceiptDrafts").removeAll { str(it, "id") == requestId }
        receiptView(insert("tradePurchases", json("businessCode" to c.s.businessCode, "storeCode" to code, "supplierId" to str(supplier, "id"), "supplierName" to str(supplier, "name"),
            "receiptNumber" to "GRN-$code-%04d".format(number), "requestId" to requestId, "daysAgo" to 0, "receivedAt" to at(), "status" to "ACCEPTED", "sourceType" to "SUPPLIER_RECEIPT",
            "supplierInvoiceNumber" to str(b, "supplierInvoiceNumber"), "externalPoReference" to str(b, "externalPoReference"), "notes" to str(b, "notes"), "lines" to receiptLines)))
    }

    // ------------------------------------------------------------ receipt drafts of the user at the store
    fun mine(c: Call) = rows("goodsReceiptDrafts").filter { str(it, "storeId") == c.s.storeId && str(it, "userId") == c.s.userId }
    fun draft(c: Call) = mine(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("receipt draft")
    get("$api/goods-receipt-drafts", need = "GOODS_RECEIPT_CREATE") { c ->
        JSONArray(mine(c).sortedByDescending { str(it, "updatedAt") }.map { d ->
            val payload = JSONObject(str(d, "payload")!!)
            val lines = objects(payload.optJSONArray("lines"))
            json("id" to str(d, "id"), "supplier" to str(payload, "supplier"), "invoice" to str(payload, "invoice"), "lineCount" to lines.size,
                "incompleteCount" to lines.count { l -> l.optJSONObject("fields").let { str(it, "sku") == null || str(it, "quantity") == null } }, "updatedAt" to str(d, "updatedAt"))
        })
    }
    get("$api/goods-receipt-drafts/{id}", need = "GOODS_RECEIPT_CREATE") { c -> draft(c) }
    put("$api/goods-receipt-drafts/{id}", need = "GOODS_RECEIPT_CREATE") { c ->
        val payload = str(c.body, "payload")?.let { runCatching { JSONObject(it) }.getOrNull() }?.takeIf { (it.optJSONArray("lines")?.length() ?: 0) <= 200 }
            ?: bad("INVALID_DRAFT", "The draft is not a receipt of at most 200 lines.")
        if (rows("tradePurchases").any { str(it, "requestId") == c.p("id") }) fail(409, "RECEIPT_ALREADY_POSTED", "This receipt is already posted.")
        val stored = mine(c).firstOrNull { str(it, "id") == c.p("id") }
        if ((stored?.optLong("revision") ?: 0L) != c.body.optLong("revision")) fail(409, "DRAFT_CHANGED", "This draft was changed elsewhere. Reopen it to continue.")
        val row = stored ?: insert("goodsReceiptDrafts", json("id" to c.p("id"), "businessCode" to c.s.businessCode, "storeId" to c.s.storeId, "userId" to c.s.userId, "revision" to 0))
        row.put("payload", payload.toString()).put("lineIndex", c.body.optInt("lineIndex")).put("revision", row.optLong("revision") + 1).put("updatedAt", at())
    }
    delete("$api/goods-receipt-drafts/{id}", need = "GOODS_RECEIPT_CREATE") { c -> draft(c).also { d -> rows("goodsReceiptDrafts").remove(d) }; null }
}
