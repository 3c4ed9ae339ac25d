/*
 * Part of the plain ERP stand-in (see ErpStub.kt): stock audit sessions of the session's store.
 * An audit ("stockAudits") keeps its lines inside it; starting one copies the store's stock rows
 * ("stockLevels") of its scope as book quantities, and approving it sets those rows to the counts.
 */
package stubs

import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONObject

private val auditScopes = mapOf("ALL_ACTIVE_BATCHES" to "All active inventory", "CATEGORY" to "One category", "SELECTED_PRODUCTS" to "Selected products")

private fun categoryId(name: String) = UUID.nameUUIDFromBytes("audit-category/$name".toByteArray()).toString()
private fun stamp() = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

private fun ErpStub.storeAudits(c: ErpStub.Call) = ofBusiness("stockAudits", c).filter { str(it, "storeCode") == str(c.store, "code") }
private fun ErpStub.audit(c: ErpStub.Call): JSONObject = storeAudits(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("stock audit")
private fun ErpStub.counting(a: JSONObject) = str(a, "status") in setOf("COUNTING", "RECOUNT")
/** Book quantities stay hidden while a blind audit is being counted. */
private fun ErpStub.hidden(a: JSONObject) = a.optBoolean("blindCount") && counting(a)

private fun ErpStub.auditView(a: JSONObject): JSONObject {
    val lines = objects(a.optJSONArray("lines"))
    val counted = lines.filter { !it.isNull("countedQuantity") }
    return JSONObject(a.toString()).apply { remove("lines"); remove("clientRequestId") }
        .put("countedLines", counted.size).put("totalLines", lines.size)
        .put("varianceLines", if (hidden(a)) JSONObject.NULL else counted.count { it.optDouble("varianceQuantity") != 0.0 })
}

private fun ErpStub.lineView(a: JSONObject, line: JSONObject) = JSONObject(line.toString()).apply { if (hidden(a)) { remove("bookQuantity"); remove("varianceQuantity") } }

private fun ErpStub.changed(a: JSONObject) = a.put("version", a.optLong("version") + 1)

internal fun ErpStub.stockAuditRoutes() {
    get("/api/v1/stock-audits/scope/categories", need = "STOCK_AUDIT_CREATE") { c ->
        wrap(storeStock(c).mapNotNull { str(it, "category") }.distinct().sorted().map { json("id" to categoryId(it), "name" to it, "code" to it.uppercase().replace(Regex("[^A-Z0-9]+"), "_").trim('_')) })
    }

    get("/api/v1/stock-audits/scope/products", need = "STOCK_AUDIT_CREATE") { c ->
        val q = c.q("q") ?: ""
        if (q.length < 2) bad("QUERY_TOO_SHORT", "Type at least 2 characters.")
        wrap(storeStock(c).filter { listOf("productName", "skuCode", "barcode").any { k -> str(it, k)?.contains(q, ignoreCase = true) == true } }
            .map { json("id" to str(it, "id"), "name" to str(it, "productName"), "barcode" to str(it, "barcode")) })
    }

    get("/api/v1/stock-audits", need = "STOCK_AUDIT_VIEW") { c ->
        json("content" to storeAudits(c).sortedByDescending { str(it, "startedAt") }.map { auditView(it) })
    }

    post("/api/v1/stock-audits", need = "STOCK_AUDIT_CREATE") { c ->
        val b = c.body
        val requestId = str(b, "clientRequestId")
        // A repeated request id answers with the audit it started.
        storeAudits(c).firstOrNull { requestId != null && str(it, "clientRequestId") == requestId }?.let { return@post auditView(it) }
        val scope = str(b, "scopeType")?.takeIf { it in auditScopes } ?: bad("INVALID_SCOPE", "Select an audit scope.")
        val reason = str(b, "reason")?.trim()
        if (reason == null || reason.length > 500) bad("REASON_REQUIRED", "Enter a reason / purpose (maximum 500 characters).")
        val stock = storeStock(c)
        val (rows, label) = when (scope) {
            "CATEGORY" -> {
                val name = stock.mapNotNull { str(it, "category") }.firstOrNull { categoryId(it) == str(b, "categoryId") } ?: bad("CATEGORY_REQUIRED", "Select a category.")
                stock.filter { str(it, "category") == name } to "Category: $name"
            }
            "SELECTED_PRODUCTS" -> {
                val ids = strings(b.optJSONArray("productIds")).toSet()
                val picked = stock.filter { str(it, "id") in ids }
                if (picked.isEmpty() || picked.size != ids.size) bad("PRODUCTS_REQUIRED", "Select at least one product of this store.")
                picked to "${picked.size} selected products"
            }
            else -> stock to "All active inventory"
        }
        val number = "SA-${str(c.store, "code")}-" + (storeAudits(c).size + 1).toString().padStart(4, '0')
        val audit = json(
            "businessCode" to c.s.businessCode, "storeCode" to str(c.store, "code"), "auditNumber" to number, "scopeType" to scope, "scopeLabel" to label,
            "status" to "COUNTING", "blindCount" to b.optBoolean("blindCount"), "reason" to reason, "startedAt" to stamp(), "submittedAt" to null, "decidedAt" to null,
            "version" to 1, "clientRequestId" to requestId, "startedBy" to c.s.userId,
            "lines" to rows.map { json("id" to UUID.randomUUID().toString(), "skuId" to str(it, "id"), "productName" to str(it, "productName"), "skuCode" to str(it, "skuCode"),
                "batchCode" to str(it, "batchCode"), "bookQuantity" to it.opt("availableQuantity"), "countedQuantity" to null, "varianceQuantity" to null, "version" to 1) },
        )
        auditView(insert("stockAudits", audit))
    }

    get("/api/v1/stock-audits/{id}", need = "STOCK_AUDIT_VIEW") { c -> auditView(audit(c)) }

    get("/api/v1/stock-audits/{id}/lines", need = "STOCK_AUDIT_VIEW") { c ->
        val a = audit(c)
        val state = c.q("state") ?: "ALL"
        if (state !in setOf("ALL", "UNCOUNTED", "COUNTED", "VARIANCE")) bad("INVALID_STATE", "Choose a known line state.")
        if (state == "VARIANCE" && hidden(a)) bad("VARIANCE_HIDDEN", "Variances of a blind audit show only after submission.")
        val q = c.q("q")
        val lines = objects(a.optJSONArray("lines")).filter { line ->
            (q == null || listOf("productName", "skuCode", "batchCode").any { str(line, it)?.contains(q, ignoreCase = true) == true }) && when (state) {
                "UNCOUNTED" -> line.isNull("countedQuantity")
                "COUNTED" -> !line.isNull("countedQuantity")
                "VARIANCE" -> !line.isNull("countedQuantity") && line.optDouble("varianceQuantity") != 0.0
                else -> true
            }
        }
        page(lines.map { lineView(a, it) }, c, 50)
    }

    post("/api/v1/stock-audits/{id}/lines/{lineId}/count", need = "STOCK_AUDIT_CREATE") { c ->
        val a = audit(c)
        val line = objects(a.optJSONArray("lines")).firstOrNull { str(it, "id") == c.p("lineId") } ?: notFound("audit line")
        if (!counting(a)) fail(409, "AUDIT_NOT_COUNTING", "This audit is not open for counting.")
        val quantity = str(c.body, "countedQuantity")?.toBigDecimalOrNull()
        if (quantity == null || quantity < BigDecimal.ZERO || quantity.stripTrailingZeros().scale() > 4) bad("INVALID_QUANTITY", "Enter a non-negative physical quantity with at most 4 decimal places.")
        if (c.body.optLong("expectedVersion", -1) != line.optLong("version")) fail(409, "LINE_VERSION_CONFLICT", "This line was counted by someone else. Reload it and count again.")
        val counted = num(quantity.toDouble())
        line.put("countedQuantity", counted).put("varianceQuantity", num(quantity.toDouble() - line.optDouble("bookQuantity"))).put("version", line.optLong("version") + 1).put("countedBy", c.s.userId)
        changed(a)
        lineView(a, line)
    }

    post("/api/v1/stock-audits/{id}/submit", need = "STOCK_AUDIT_CREATE") { c ->
        val a = audit(c)
        if (!counting(a)) fail(409, "AUDIT_NOT_COUNTING", "Only an audit being counted can be submitted.")
        if (objects(a.optJSONArray("lines")).any { it.isNull("countedQuantity") }) fail(409, "UNCOUNTED_LINES", "Count every scoped batch before submitting.")
        auditView(changed(a).put("status", "SUBMITTED").put("submittedAt", stamp()))
    }

    post("/api/v1/stock-audits/{id}/recount", need = "STOCK_AUDIT_APPROVE") { c ->
        val a = audit(c)
        if (str(a, "status") != "SUBMITTED") fail(409, "AUDIT_NOT_SUBMITTED", "Only a submitted audit can go back to counting.")
        val reason = str(c.body, "reason") ?: bad("REASON_REQUIRED", "Recount reason is required.")
        auditView(changed(a).put("status", "RECOUNT").put("recountReason", reason).put("submittedAt", JSONObject.NULL))
    }

    post("/api/v1/stock-audits/{id}/approve", need = "STOCK_AUDIT_APPROVE") { c ->
        val a = audit(c)
        if (str(a, "status") != "SUBMITTED") fail(409, "AUDIT_NOT_SUBMITTED", "Only a submitted audit can be approved.")
        if (c.body.optLong("expectedVersion", -1) != a.optLong("version")) fail(409, "AUDIT_VERSION_CONFLICT", "The audit changed since it was loaded. Reload it and review again.")
        // Approval posts the variances: each counted row's stock becomes its count.
        for (line in objects(a.optJSONArray("lines"))) find("stockLevels", str(line, "skuId"))?.put("availableQuantity", line.opt("countedQuantity"))
        auditView(changed(a).put("status", "APPROVED").put("decidedAt", stamp()).put("decidedBy", c.s.userId).put("approvalNote", str(c.body, "reason")))
    }
}
