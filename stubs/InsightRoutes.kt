/*
 * Part of the plain ERP stand-in (see ErpStub.kt): inventory alerts, the inventory intelligence
 * report and the product sales & purchase report, computed from the seeded stock levels
 * ("stockLevels"), sales, returns and purchase receipts ("tradePurchases") and from what the app
 * sends (acknowledgements are kept in "alertAcknowledgements").
 */
package stubs

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private val alertOrder = listOf("OUT_OF_STOCK", "LOW_STOCK", "EXPIRY", "DAMAGED")
private val tradeRankKeys = mapOf("SALE_AMOUNT" to "netSales", "SALE_QUANTITY" to "soldQuantity", "PURCHASE_AMOUNT" to "purchaseAmount", "PURCHASE_QUANTITY" to "purchasedQuantity")

/** Stock rows of the session's store. */
internal fun ErpStub.storeStock(c: ErpStub.Call): List<JSONObject> {
    val code = str(c.store, "code")
    return ofBusiness("stockLevels", c).filter { str(it, "storeCode") == code }
}

private fun ErpStub.matches(row: JSONObject, q: String?) = q == null || listOf("productName", "skuCode", "barcode").any { str(row, it)?.contains(q, ignoreCase = true) == true }

/** The alerts a stock row raises now: out of stock, at or under its reorder level, expiring within 30 days, damaged. */
private fun ErpStub.alertsOf(row: JSONObject): List<JSONObject> {
    val available = row.optDouble("availableQuantity", 0.0)
    val base = { type: String, quantity: Any?, threshold: Any? ->
        json("key" to "$type:${str(row, "skuCode")}", "type" to type, "productName" to str(row, "productName"), "skuCode" to str(row, "skuCode"),
            "quantity" to quantity, "threshold" to threshold, "unitCode" to str(row, "unitCode"), "expiryDate" to null, "acknowledged" to false)
    }
    val out = mutableListOf<JSONObject>()
    val reorder = row.optDouble("reorderLevel", 0.0)
    if (available <= 0) out += base("OUT_OF_STOCK", num(available), num(reorder))
    else if (available <= reorder) out += base("LOW_STOCK", num(available), num(reorder))
    if (row.has("expiryInDays") && row.optLong("expiryInDays") <= 30) out += base("EXPIRY", num(available), 30).put("expiryDate", today().plusDays(row.optLong("expiryInDays")).toString())
    if (row.optDouble("damagedQuantity", 0.0) > 0) out += base("DAMAGED", num(row.optDouble("damagedQuantity")), 0)
    return out
}

private fun ErpStub.storeAlerts(c: ErpStub.Call): List<JSONObject> {
    val acknowledged = rows("alertAcknowledgements").filter { str(it, "storeId") == c.s.storeId }.mapNotNull { str(it, "key") }.toSet()
    return storeStock(c).flatMap { alertsOf(it) }.onEach { it.put("acknowledged", str(it, "key") in acknowledged) }
        .sortedWith(compareBy({ alertOrder.indexOf(str(it, "type")) }, { str(it, "productName") }))
}

internal fun ErpStub.insightRoutes() {
    get("/api/v1/inventory/alerts", need = "INVENTORY_ALERT_VIEW") { c ->
        val type = c.q("type") ?: "ALL"
        if (type != "ALL" && type !in alertOrder) bad("INVALID_ALERT_TYPE", "Choose a known alert type.")
        val all = c.q("includeAcknowledged") == "true"
        page(storeAlerts(c).filter { (type == "ALL" || str(it, "type") == type) && (all || !it.getBoolean("acknowledged")) && matches(it, c.q("q")) }, c, 50)
    }

    post("/api/v1/inventory/alerts/{key}/acknowledge", need = "INVENTORY_ALERT_ACKNOWLEDGE") { c ->
        val alert = storeAlerts(c).firstOrNull { str(it, "key") == c.p("key") } ?: notFound("alert")
        if (alert.getBoolean("acknowledged")) fail(409, "ALERT_ALREADY_ACKNOWLEDGED", "This alert is already acknowledged.")
        insert("alertAcknowledgements", json("key" to c.p("key"), "storeId" to c.s.storeId, "businessCode" to c.s.businessCode, "userId" to c.s.userId, "acknowledgedAt" to today().toString()))
        alert.put("acknowledged", true)
    }

    get("/api/v1/reports/inventory-intelligence", need = "REPORT_INVENTORY_VIEW") { c ->
        val view = c.q("view") ?: "ALL"
        if (view !in setOf("ALL", "DEAD", "FAST")) bad("INVALID_VIEW", "Choose ALL, DEAD or FAST.")
        val since = today().minusDays(29)
        val sales = ofBusiness("sales", c).filter { str(it, "storeId") == c.s.storeId && str(it, "status") == "COMPLETED" }
        val stock = storeStock(c).map { row ->
            val sold = sales.flatMap { s -> objects(s.optJSONArray("lines")).filter { str(it, "skuCode") == str(row, "skuCode") }.map { s to it } }
            val recent = sold.filter { !LocalDate.parse(str(it.first, "businessDate")).isBefore(since) }.sumOf { it.second.optDouble("quantity", 0.0) }
            val available = row.optDouble("availableQuantity", 0.0)
            json(
                "skuId" to str(row, "id"), "productName" to str(row, "productName"), "skuCode" to str(row, "skuCode"), "unitCode" to str(row, "unitCode"),
                "classification" to when { recent == 0.0 -> "DEAD"; recent >= 6 -> "FAST"; else -> "ACTIVE" },
                "availableQuantity" to num(available), "stockValue" to num(available * row.optDouble("unitCost", 0.0)),
                "lastSoldAt" to sold.mapNotNull { str(it.first, "completedAt") }.maxOrNull(), "soldLast30Days" to num(recent),
            )
        }.sortedBy { str(it, "productName") }
        val rows = stock.filter { (view == "ALL" || str(it, "classification") == view) && matches(it, c.q("q")) }
        page(rows, c, 50).put("totalAvailable", num(stock.sumOf { it.optDouble("availableQuantity") })).put("totalValuation", num(stock.sumOf { it.optDouble("stockValue") }))
            .put("deadSkuCount", stock.count { str(it, "classification") == "DEAD" }).put("fastSkuCount", stock.count { str(it, "classification") == "FAST" })
            .put("damagedQuantity", num(storeStock(c).sumOf { it.optDouble("damagedQuantity", 0.0) })).put("expiredQuantity", num(storeStock(c).sumOf { it.optDouble("expiredQuantity", 0.0) }))
    }

    get("/api/v1/read/product-sales-purchases", need = "REPORT_SALES_VIEW") { c -> productTrade(c) }

    get("/api/v1/read/product-sales-purchases/export", need = "REPORT_SALES_EXPORT") { c ->
        val report = productTrade(c)
        val keys = listOf("productName", "skuCode", "categoryName", "brandName", "soldQuantity", "netSales", "refundAmount", "purchasedQuantity", "purchaseAmount")
        val csv = (listOf(keys) + objects(report.optJSONArray("content")).map { r -> keys.map { str(r, it).orEmpty() } })
            .joinToString("\n") { line -> line.joinToString(",") { if (it.contains(',') || it.contains('"')) "\"" + it.replace("\"", "\"\"") + "\"" else it } }
        ErpStub.Raw((csv + "\n").toByteArray(), "text/csv; charset=UTF-8")
    }
}

/** The product sales & purchase report of the request's filters: one row per SKU sold or bought in the period. */
private fun ErpStub.productTrade(c: ErpStub.Call): JSONObject {
    val to = date(c, "to") ?: today()
    val from = date(c, "from") ?: to.withDayOfMonth(1)
    if (from.isAfter(to)) bad("INVALID_DATE_RANGE", "The from date must be on or before the to date.")
    val rankKey = tradeRankKeys[c.q("rank") ?: "SALE_AMOUNT"] ?: bad("INVALID_RANK", "Choose a known ranking.")
    val stores = authorizedStores(c, "REPORT_SALES_VIEW")
    val store = c.q("storeId")?.let { id -> stores.firstOrNull { str(it, "id") == id } ?: fail(403, "STORE_NOT_AUTHORIZED", "You cannot view reports of this store.") }
    val storeIds = (if (store != null) listOf(store) else stores).mapNotNull { str(it, "id") }.toSet()
    val storeCodes = (if (store != null) listOf(store) else stores).mapNotNull { str(it, "code") }.toSet()
    val stock = ofBusiness("stockLevels", c)
    val receipts = ofBusiness("tradePurchases", c).filter { str(it, "storeCode") in storeCodes }
    val supplierId = c.q("supplierId")

    fun rowsIn(start: LocalDate, end: LocalDate): Map<String, JSONObject> {
        fun inRange(day: String?) = LocalDate.parse(day).let { !it.isBefore(start) && !it.isAfter(end) }
        val out = linkedMapOf<String, JSONObject>()
        fun rowOf(sku: String, name: String?, category: String?): JSONObject = out.getOrPut(sku) {
            val level = stock.firstOrNull { str(it, "skuCode") == sku }
            json("skuCode" to sku, "productName" to (name ?: str(level, "productName")), "barcode" to str(level, "barcode"),
                "categoryName" to (str(level, "category") ?: category ?: ""), "brandName" to (str(level, "brand") ?: ""),
                "soldQuantity" to 0.0, "netSales" to 0.0, "refundAmount" to 0.0, "cost" to 0.0, "purchasedQuantity" to 0.0, "purchaseAmount" to 0.0, "suppliers" to emptyList<String>())
        }
        fun add(row: JSONObject, key: String, v: Double) = row.put(key, row.optDouble(key) + v)
        for (sale in ofBusiness("sales", c).filter { str(it, "status") == "COMPLETED" && str(it, "storeId") in storeIds && inRange(str(it, "businessDate")) })
            for (line in objects(sale.optJSONArray("lines"))) rowOf(str(line, "skuCode")!!, str(line, "productName"), str(line, "category")).also {
                add(it, "soldQuantity", line.optDouble("quantity")); add(it, "netSales", line.optDouble("lineTotal")); add(it, "cost", line.optDouble("quantity") * line.optDouble("cost"))
            }
        for (ret in ofBusiness("returns", c).filter { str(it, "status") == "COMPLETED" && str(it, "storeId") in storeIds && inRange(str(it, "businessDate")) })
            for (line in objects(ret.optJSONArray("lines"))) rowOf(str(line, "skuCode")!!, str(line, "productName"), null).also {
                add(it, "refundAmount", line.optDouble("refundAmount")); add(it, "netSales", -line.optDouble("refundAmount"))
            }
        for (receipt in receipts.filter { str(it, "status") == "ACCEPTED" && inRange(today().minusDays(it.optLong("daysAgo")).toString()) })
            for (line in objects(receipt.optJSONArray("lines"))) rowOf(str(line, "skuCode")!!, null, null).also {
                add(it, "purchasedQuantity", line.optDouble("quantity")); add(it, "purchaseAmount", line.optDouble("quantity") * line.optDouble("cost"))
                it.getJSONArray("suppliers").put(str(receipt, "supplierId"))
            }
        return out
    }

    val profitVisible = c.has("PURCHASE_LEDGER_VIEW")
    val days = ChronoUnit.DAYS.between(from, to) + 1
    val previous = if (c.q("includeComparison") == "true") rowsIn(from.minusDays(days), from.minusDays(1)) else null
    val rows = rowsIn(from, to).values.filter { r ->
        matches(r, c.q("q")) && (c.q("category")?.let { str(r, "categoryName")?.contains(it, ignoreCase = true) == true } ?: true) &&
            (c.q("brand")?.let { str(r, "brandName")?.contains(it, ignoreCase = true) == true } ?: true) &&
            (supplierId == null || strings(r.getJSONArray("suppliers")).contains(supplierId)) &&
            (c.q("noSalesOnly") != "true" || (r.optDouble("purchasedQuantity") > 0 && r.optDouble("soldQuantity") == 0.0))
    }.onEach { r ->
        val margin = r.optDouble("netSales") + r.optDouble("refundAmount") - r.optDouble("cost")
        for (k in listOf("soldQuantity", "netSales", "refundAmount", "purchasedQuantity", "purchaseAmount")) r.put(k, num(r.optDouble(k)))
        r.remove("cost"); r.remove("suppliers")
        if (profitVisible) r.put("marginAmount", num(margin))
        previous?.let { r.put("previousNetSales", num(it[str(r, "skuCode")]?.optDouble("netSales") ?: 0.0)) }
    }.sortedByDescending { it.optDouble(rankKey) }
    rows.forEachIndexed { i, r -> r.put("rank", i + 1) }
    val rejected = receipts.count { str(it, "status") != "ACCEPTED" && LocalDate.parse(today().minusDays(it.optLong("daysAgo")).toString()).let { d -> !d.isBefore(from) && !d.isAfter(to) } }
    val totals = json("netSales" to num(rows.sumOf { it.optDouble("netSales") }), "acceptedPurchases" to num(rows.sumOf { it.optDouble("purchaseAmount") }), "salesRefunds" to num(rows.sumOf { it.optDouble("refundAmount") }))
    if (profitVisible) totals.put("snapshotMargin", num(rows.sumOf { it.optDouble("marginAmount") }))
    return page(rows, c, 25).put("from", from.toString()).put("to", to.toString()).put("timezone", str(c.business, "timezone") ?: "UTC")
        .put("storeName", store?.let { str(it, "name") } ?: "All authorized stores").put("profitVisible", profitVisible).put("totals", totals)
        .put("warnings", wrap(if (rejected > 0) listOf("$rejected purchase receipt(s) not accepted are left out of purchases.") else emptyList<String>()))
        .put("stores", wrap(stores.map { json("id" to str(it, "id"), "name" to str(it, "name"), "code" to str(it, "code")) }))
        .put("suppliers", wrap(ofBusiness("tradePurchases", c).distinctBy { str(it, "supplierId") }.map { json("id" to str(it, "supplierId"), "name" to str(it, "supplierName")) }))
}
