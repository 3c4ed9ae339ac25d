/*
 * Part of the plain ERP stand-in (see ErpStub.kt): receipts of completed sales, and returns or
 * cancellations against their invoice lines (preview, create, find by return number).
 */
package stubs

import java.time.LocalDateTime
import org.json.JSONObject
import stubs.ErpStub.bad
import stubs.ErpStub.fail
import stubs.ErpStub.json
import stubs.ErpStub.notFound
import stubs.ErpStub.num
import stubs.ErpStub.objects
import stubs.ErpStub.ofBusiness
import stubs.ErpStub.rows
import stubs.ErpStub.str

private val refundModes = setOf("CASH", "CARD", "UPI", "CREDIT_NOTE")

/** A sale of the session's business by invoice id. */
private fun invoice(c: ErpStub.Call, id: String): JSONObject = ofBusiness("sales", c).firstOrNull { str(it, "id") == id } ?: notFound("invoice")

private fun returnable(line: JSONObject) = line.optDouble("quantity", 0.0) - line.optDouble("returnedQuantity", 0.0)

/** The return a request asks for, priced at each line's net unit price; throws the ERP's errors. */
private fun returnDraft(c: ErpStub.Call, sale: JSONObject): JSONObject {
    val body = c.body
    if (str(sale, "status") != "COMPLETED") fail(409, "INVOICE_NOT_RETURNABLE", "Only completed invoices can be returned.")
    val type = str(body, "type") ?: "RETURN"
    if (type !in setOf("RETURN", "CANCELLATION")) bad("VALIDATION_FAILED", "The type must be RETURN or CANCELLATION.")
    if (type == "CANCELLATION" && !c.has("POS_CANCELLATION_CREATE")) fail(403, "ACCESS_DENIED", "You do not have permission to cancel invoices.")
    val reason = str(body, "reason") ?: bad("VALIDATION_FAILED", "Enter the reason for the return.")
    val mode = str(body, "refundMode") ?: "CASH"
    if (mode !in refundModes) bad("VALIDATION_FAILED", "Choose a refund mode.")
    val sold = objects(sale.optJSONArray("lines"))
    val asked = objects(body.optJSONArray("lines"))
    if (asked.isEmpty()) bad("VALIDATION_FAILED", "Choose at least one line to return.")
    val lines = asked.map { a ->
        val line = sold.firstOrNull { str(it, "invoiceLineId") == str(a, "invoiceLineId") } ?: bad("INVALID_LINE", "The line is not on invoice ${str(sale, "invoiceNumber")}.")
        val qty = a.optDouble("quantity", 0.0)
        if (qty.isNaN() || qty <= 0) bad("VALIDATION_FAILED", "Return quantities must be more than zero.")
        if (qty > returnable(line) + 1e-9) fail(409, "RETURN_QUANTITY_EXCEEDED", "Only ${num(returnable(line))} of ${str(line, "productName")} can be returned.")
        json("invoiceLineId" to str(line, "invoiceLineId"), "skuCode" to str(line, "skuCode"), "productName" to str(line, "productName"),
            "quantity" to num(qty), "refundAmount" to num(line.optDouble("lineTotal") / line.optDouble("quantity") * qty))
    }
    if (type == "CANCELLATION" && sold.any { l -> returnable(l) - (lines.firstOrNull { str(it, "invoiceLineId") == str(l, "invoiceLineId") }?.optDouble("quantity") ?: 0.0) > 1e-9 })
        bad("CANCELLATION_NOT_FULL", "A cancellation must take back every remaining item of the invoice.")
    return json(
        "requestId" to str(body, "requestId"), "invoiceId" to str(sale, "id"), "invoiceNumber" to str(sale, "invoiceNumber"),
        "type" to type, "reason" to reason, "refundMode" to mode, "refundReference" to (str(body, "refundReference") ?: ""),
        "refundAmount" to num(lines.sumOf { it.optDouble("refundAmount") }), "lines" to lines,
    )
}

/** What the app reads of a stored return; credit and advance given back follow the sale's tenders. */
private fun returnView(r: JSONObject): JSONObject {
    val sale = rows("sales").firstOrNull { str(it, "id") == str(r, "invoiceId") }
    val tenders = objects(sale?.optJSONArray("tenders"))
    fun paid(mode: String) = tenders.filter { str(it, "mode") == mode }.sumOf { it.optDouble("amount", 0.0) }
    val refund = r.optDouble("refundAmount", 0.0)
    val credit = minOf(refund, paid("CREDIT"))
    return json(
        "returnId" to str(r, "id"), "returnNumber" to str(r, "returnNumber"), "invoiceNumber" to str(r, "invoiceNumber"),
        "customer" to (str(r, "customerName") ?: ""), "type" to str(r, "type"), "status" to str(r, "status"),
        "refundMode" to str(r, "refundMode"), "refundReference" to (str(r, "refundReference") ?: ""), "reason" to str(r, "reason"),
        "createdAt" to str(r, "createdAt"), "refundAmount" to r.opt("refundAmount"), "creditReversed" to num(credit),
        "advanceRestored" to num(minOf(refund - credit, paid("ADVANCE"))), "redeemedPointsRestored" to num(paid("REWARD_POINTS")),
        "lines" to objects(r.optJSONArray("lines")).map { json("productName" to str(it, "productName"), "quantity" to it.opt("quantity"), "refundAmount" to it.opt("refundAmount")) },
    )
}

internal fun ErpStub.returnsRoutes() {
    get("/api/v1/pos/receipts", need = "POS_RECEIPT_VIEW|POS_RETURN_CREATE") { c ->
        val number = c.q("invoiceNumber") ?: bad("VALIDATION_FAILED", "Enter an invoice number.")
        val sale = ofBusiness("sales", c).firstOrNull { str(it, "invoiceNumber").equals(number, ignoreCase = true) }
            ?: fail(404, "NOT_FOUND", "No invoice $number was found.")
        json("invoiceId" to str(sale, "id"), "invoiceNumber" to str(sale, "invoiceNumber"))
    }

    get("/api/v1/pos/receipts/{invoiceId}", need = "POS_RECEIPT_VIEW|POS_RETURN_CREATE") { c ->
        val sale = invoice(c, c.p("invoiceId"))
        val store = find("stores", str(sale, "storeId"))
        JSONObject(sale.toString()).put("customer", str(sale, "customerName") ?: "").put("netPayable", sale.opt("netAmount"))
            .put("businessName", str(c.business, "name")).put("storeMobile", str(store, "mobile")).put("storeEmail", str(store, "email")).put("storeGstin", str(store, "gstin"))
    }

    post("/api/v1/pos/invoices/{invoiceId}/returns/preview", need = "POS_RETURN_CREATE") { c ->
        returnDraft(c, invoice(c, c.p("invoiceId"))).put("status", "PREVIEW")
    }

    post("/api/v1/pos/invoices/{invoiceId}/returns", need = "POS_RETURN_CREATE") { c ->
        val sale = invoice(c, c.p("invoiceId"))
        // The same requestId answers with the return it already made.
        str(c.body, "requestId")?.let { id -> ofBusiness("returns", c).firstOrNull { str(it, "requestId") == id } }?.let { return@post returnView(it) }
        val draft = returnDraft(c, sale)
        val prefix = str(sale, "invoiceNumber")!!.substringBefore('-')
        val next = ofBusiness("returns", c).mapNotNull { str(it, "returnNumber")?.takeIf { n -> n.startsWith("$prefix-RET-") }?.substringAfterLast('-')?.toIntOrNull() }.maxOrNull() ?: 0
        val at = LocalDateTime.now().withNano(0)
        for (line in objects(draft.optJSONArray("lines"))) {
            val sold = objects(sale.optJSONArray("lines")).first { str(it, "invoiceLineId") == str(line, "invoiceLineId") }
            sold.put("returnedQuantity", num(sold.optDouble("returnedQuantity", 0.0) + line.optDouble("quantity")))
            line.put("cost", sold.optDouble("cost", 0.0))
        }
        draft.put("returnNumber", "$prefix-RET-%06d".format(next + 1)).put("status", "COMPLETED")
            .put("businessDate", at.toLocalDate().toString()).put("createdAt", at.toString())
            .put("costAmount", num(objects(draft.optJSONArray("lines")).sumOf { it.optDouble("cost") * it.optDouble("quantity") }))
        for (key in listOf("businessCode", "storeCode", "storeId", "storeName", "customerName")) draft.put(key, sale.opt(key))
        val stored = insert("returns", draft)
        stored.put("returnId", str(stored, "id"))
        c.status = 201
        returnView(stored)
    }

    get("/api/v1/pos/returns", need = "POS_RETURN_CREATE|POS_RECEIPT_VIEW") { c ->
        val number = c.q("returnNumber") ?: bad("VALIDATION_FAILED", "Enter a return number.")
        val r = ofBusiness("returns", c).firstOrNull { str(it, "returnNumber").equals(number, ignoreCase = true) }
            ?: fail(404, "NOT_FOUND", "No return $number was found.")
        returnView(r)
    }
}
