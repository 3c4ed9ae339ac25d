/*
 * Part of the plain ERP stand-in (see ErpStub.kt): the Point of Sale. Terminals (seed
 * "posTerminals"), cashier shifts opened, handed over and closed ("posSessions"), the touch
 * catalogue built from products, SKUs and the seed's "posBatches", bill quotes, reward points with
 * their WhatsApp OTP ("rewardMovements", "pointChallenges"), held bills ("posDrafts") and checkout,
 * which stores a completed sale in "sales" for the receipt routes.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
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

private val notes = listOf(1, 2, 5, 10, 20, 50, 100, 200, 500)

private fun sessionsOf(c: ErpStub.Call) = rows("posSessions").filter { str(it, "storeId") == c.s.storeId }
private fun ownOpen(c: ErpStub.Call) = sessionsOf(c).firstOrNull { str(it, "userId") == c.s.userId && str(it, "status") == "OPEN" }
private fun session(c: ErpStub.Call) = sessionsOf(c).firstOrNull { str(it, "id") == c.p("sessionId") } ?: notFound("shift")
private fun members(c: ErpStub.Call) = ofBusiness("users", c).filter { str(it, "id") != c.s.userId && it.optBoolean("active") }
    .map { json("userId" to str(it, "id"), "displayName" to str(it, "displayName"), "username" to str(it, "username")) }
private fun sessionView(s: JSONObject) = json("sessionId" to str(s, "id"), "terminalCode" to str(s, "terminalCode"), "cashier" to str(s, "cashierName"),
    "openingCash" to s.opt("openingCash"), "openedAt" to str(s, "openedAt"), "status" to str(s, "status"))

/** Cash taken in by the shift: its sales' cash tenders less change given back. */
private fun cashSales(s: JSONObject) = rows("sales").filter { str(it, "sessionId") == str(s, "id") }
    .sumOf { sale -> objects(sale.optJSONArray("tenders")).filter { str(it, "mode") == "CASH" }.sumOf { it.optDouble("amount", 0.0) } }

private fun batchesOf(c: ErpStub.Call, skuId: String?) = rows("posBatches").filter { str(it, "skuId") == skuId && str(it, "storeId") == c.s.storeId && it.optDouble("remainingQuantity", 0.0) > 0 }

/** One touch tile per active SKU of the business. */
private fun tiles(c: ErpStub.Call): List<JSONObject> = ofBusiness("products", c).filter { it.optBoolean("active", true) }.flatMap { p ->
    rows("productSkus").filter { str(it, "productId") == str(p, "id") && it.optBoolean("active", true) }.map { sku ->
        json("skuId" to str(sku, "id"), "productId" to str(p, "id"), "categoryId" to str(p, "categoryId"), "name" to str(p, "productName"), "skuCode" to str(sku, "skuCode"),
            "variant" to (str(sku, "variantName") ?: ""), "unitCode" to (ErpStub.find("unitsOfMeasure", str(sku, "unitId"))?.let { str(it, "code") } ?: ""),
            "imageUrl" to "/api/v1/touch-pos/images/${str(sku, "id")}",
            "batches" to batchesOf(c, str(sku, "id")).map { b -> JSONObject(b.toString()).apply { remove("skuId"); remove("storeId") } })
    }
}

private fun points(customerId: String?) = rows("rewardMovements").lastOrNull { str(it, "customerId") == customerId }?.optLong("balanceAfter") ?: 0L

/** The bill the lines come to: each batch sells at its own rate; the MRP above it is shown as discount. */
private fun quote(c: ErpStub.Call, body: JSONObject): JSONObject {
    val lines = objects(body.optJSONArray("lines")).ifEmpty { bad("VALIDATION_FAILED", "Add at least one item.") }
    val priced = lines.map { l ->
        val batch = rows("posBatches").firstOrNull { str(it, "id") == str(l, "batchId") && str(it, "skuId") == str(l, "skuId") } ?: fail(409, "BATCH_NOT_AVAILABLE", "The selected batch is no longer available.")
        val qty = l.optDouble("quantity", 0.0)
        if (qty.isNaN() || qty <= 0) bad("VALIDATION_FAILED", "Quantities must be more than zero.")
        if (qty > batch.optDouble("remainingQuantity")) fail(409, "INSUFFICIENT_STOCK", "Only ${num(batch.optDouble("remainingQuantity"))} of batch ${str(batch, "batchNumber")} are in stock.")
        val unit = l.optDouble("unitPrice", batch.optDouble("rate")); val rate = minOf(unit, batch.optDouble("rate"))
        json("skuId" to str(l, "skuId"), "batchId" to str(batch, "id"), "quantity" to num(qty), "unitPrice" to num(unit), "rate" to num(rate),
            "grossAmount" to num(unit * qty), "discountAmount" to num((unit - rate) * qty), "payableAmount" to num(rate * qty))
    }
    val customerId = str(body, "customerId")
    val redeemed = body.optDouble("redeemedPoints", 0.0)
    if (redeemed < 0) bad("VALIDATION_FAILED", "Points cannot be negative.")
    if (redeemed > 0 && customerId == null) bad("VALIDATION_FAILED", "Choose the customer whose points are redeemed.")
    if (redeemed > points(customerId)) fail(409, "INSUFFICIENT_POINTS", "The customer has only ${points(customerId)} points.")
    val gross = priced.sumOf { it.optDouble("grossAmount") }; val discount = priced.sumOf { it.optDouble("discountAmount") }
    val reward = minOf(redeemed, gross - discount)
    return json("lines" to priced, "grossAmount" to num(gross), "discountAmount" to num(discount), "taxAmount" to 0, "rewardBenefitAmount" to num(reward),
        "redeemedPoints" to num(reward), "previousCreditDue" to 0, "advanceAppliedPreviousDue" to 0, "advanceAppliedCurrentBill" to 0,
        "netPayable" to num(gross - discount - reward))
}

private fun swatch(seed: String): ByteArray {
    val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics(); g.color = Color(seed.hashCode() or 0x404040); g.fillRect(0, 0, 8, 8); g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

internal fun ErpStub.posRoutes() {
    get("/api/v1/terminals", need = "POS_VIEW") { c ->
        JSONArray(ofBusiness("posTerminals", c).filter { str(it, "storeCode") == str(c.store, "code") && (c.q("activeOnly") != "true" || it.optBoolean("active")) }
            .map { json("code" to str(it, "code"), "type" to str(it, "type"), "displayName" to str(it, "displayName")) })
    }

    get("/api/v1/pos/sessions/opening-context", need = "POS_VIEW") { c ->
        val terminal = c.q("terminalCode") ?: bad("VALIDATION_FAILED", "Choose a terminal.")
        val today = ErpStub.today().toString()
        json("terminalCode" to terminal, "firstShiftOfBusinessDay" to sessionsOf(c).none { str(it, "terminalCode") == terminal && str(it, "openedAt")!!.startsWith(today) },
            "teamMembers" to members(c), "fixedHandoverText" to "Opening float counted from the store safe")
    }

    post("/api/v1/pos/sessions/open", need = "POS_VIEW") { c ->
        val b = c.body
        val terminal = ofBusiness("posTerminals", c).firstOrNull { str(it, "code") == str(b, "terminalCode") && it.optBoolean("active") } ?: bad("VALIDATION_FAILED", "Choose an active terminal.")
        if (ownOpen(c) != null) fail(409, "SESSION_ALREADY_OPEN", "You already have an open shift.")
        if (sessionsOf(c).any { str(it, "terminalCode") == str(terminal, "code") && str(it, "status") == "OPEN" }) fail(409, "TERMINAL_IN_USE", "Another shift is open on ${str(terminal, "code")}.")
        val counts = b.optJSONObject("openingDenominationCounts") ?: bad("VALIDATION_FAILED", "Count the opening cash.")
        val cash = notes.sumOf { n -> counts.optInt(n.toString(), 0).also { if (it !in 0..100_000) bad("VALIDATION_FAILED", "Note counts must be 0 to 100000.") } * n }
        val today = ErpStub.today().toString()
        val first = sessionsOf(c).none { str(it, "terminalCode") == str(terminal, "code") && str(it, "openedAt")!!.startsWith(today) }
        val handover = str(b, "handedOverBy")
        if (first && !b.optBoolean("firstShiftOfBusinessDayConfirmed")) bad("VALIDATION_FAILED", "Confirm the first shift of the business day.")
        if (!first && members(c).none { str(it, "userId") == handover }) bad("VALIDATION_FAILED", "Choose the team member handing over.")
        val s = insert("posSessions", json("storeId" to c.s.storeId, "terminalCode" to str(terminal, "code"), "userId" to c.s.userId, "cashierName" to str(c.user, "displayName"),
            "username" to str(c.user, "username"), "openingCash" to cash, "openingDenominationCounts" to counts, "openingRemarks" to (str(b, "openingRemarks") ?: ""),
            "handedOverBy" to handover, "openedAt" to LocalDateTime.now().withNano(0).toString(), "status" to "OPEN"))
        c.status = 201
        sessionView(s)
    }

    get("/api/v1/pos/sessions/current", need = "POS_VIEW") { c -> ownOpen(c)?.let(::sessionView) ?: JSONObject() }

    get("/api/v1/pos/sessions/open", need = "POS_Z_REPORT_VIEW") { c -> JSONArray(sessionsOf(c).filter { str(it, "status") == "OPEN" }.map(::sessionView)) }

    post("/api/v1/pos/sessions/{sessionId}/force-close", need = "POS_Z_REPORT_VIEW") { c ->
        val s = session(c)
        if (str(s, "status") != "OPEN") fail(409, "SESSION_NOT_OPEN", "The shift is already closed.")
        val reason = str(c.body, "reason") ?: bad("VALIDATION_FAILED", "Enter the reason.")
        sessionView(s.put("status", "FORCE_CLOSED").put("closeReason", reason).put("closedAt", LocalDateTime.now().withNano(0).toString()))
    }

    get("/api/v1/pos/sessions/{sessionId}/closing-context", need = "POS_VIEW") { c ->
        val s = session(c)
        if (str(s, "status") != "OPEN") fail(409, "SESSION_NOT_OPEN", "The shift is already closed.")
        json("sessionId" to str(s, "id"), "terminalCode" to str(s, "terminalCode"), "openingCash" to s.opt("openingCash"), "cashSales" to num(cashSales(s)),
            "expectedCash" to num(s.optDouble("openingCash") + cashSales(s)), "billCount" to rows("sales").count { str(it, "sessionId") == str(s, "id") }, "teamMembers" to members(c))
    }

    post("/api/v1/pos/sessions/{sessionId}/close", need = "POS_VIEW") { c ->
        val s = session(c); val b = c.body
        if (str(s, "status") != "OPEN" || str(s, "userId") != c.s.userId) fail(409, "SESSION_NOT_OPEN", "This shift is not open for you.")
        val counted = b.optDouble("closingCash", -1.0)
        if (counted.isNaN() || counted < 0) bad("VALIDATION_FAILED", "Enter the counted closing cash.")
        val day = b.optBoolean("dayClosing")
        val to = str(b, "handedOverToUserId")
        if (!day && members(c).none { str(it, "userId") == to }) bad("VALIDATION_FAILED", "Choose the team member taking over.")
        s.put("status", "CLOSED").put("closingCash", num(counted)).put("dayClosing", day).put("endDuty", b.optBoolean("endDuty")).put("closingRemarks", str(b, "remarks") ?: "")
            .put("handedOverTo", if (day) JSONObject.NULL else to).put("cashVariance", num(counted - s.optDouble("openingCash") - cashSales(s))).put("closedAt", LocalDateTime.now().withNano(0).toString())
        sessionView(s)
    }

    post("/api/v1/pos/sessions/{sessionId}/movements", need = "POS_VIEW") { c ->
        val s = session(c).takeIf { str(it, "status") == "OPEN" } ?: fail(409, "SESSION_NOT_OPEN", "The shift is already closed.")
        val type = str(c.body, "type")?.takeIf { it in setOf("CASH_IN", "CASH_OUT") } ?: bad("VALIDATION_FAILED", "Choose cash in or cash out.")
        val amount = c.body.optDouble("amount", 0.0).takeIf { it > 0 } ?: bad("VALIDATION_FAILED", "Enter an amount above zero.")
        c.status = 201
        insert("posCashMovements", json("sessionId" to str(s, "id"), "type" to type, "amount" to num(amount), "reason" to (str(c.body, "reason") ?: ""), "createdAt" to LocalDateTime.now().withNano(0).toString()))
    }

    get("/api/v1/pos/sessions/{sessionId}/movements", need = "POS_VIEW") { c -> val s = session(c); JSONArray(rows("posCashMovements").filter { str(it, "sessionId") == str(s, "id") }) }

    get("/api/v1/pos/sessions/{sessionId}/z-report", need = "POS_Z_REPORT_VIEW|POS_VIEW") { c ->
        val s = session(c)
        val moves = rows("posCashMovements").filter { str(it, "sessionId") == str(s, "id") }
        fun moved(type: String) = moves.filter { str(it, "type") == type }.sumOf { it.optDouble("amount") }
        json("sessionId" to str(s, "id"), "terminalCode" to str(s, "terminalCode"), "cashier" to str(s, "cashierName"), "status" to str(s, "status"), "openingCash" to s.opt("openingCash"),
            "billCount" to rows("sales").count { str(it, "sessionId") == str(s, "id") }, "cashSales" to num(cashSales(s)), "cashIn" to num(moved("CASH_IN")), "cashOut" to num(moved("CASH_OUT")),
            "expectedCash" to num(s.optDouble("openingCash") + cashSales(s) + moved("CASH_IN") - moved("CASH_OUT")))
    }

    get("/api/v1/touch-pos/catalogue", need = "POS_VIEW") { c ->
        val q = c.q("q")?.lowercase()
        val found = tiles(c).filter { t -> (q == null || listOf("name", "skuCode", "variant").any { str(t, it).orEmpty().lowercase().contains(q) }) && (c.q("categoryId") == null || str(t, "categoryId") == c.q("categoryId")) }
        val size = c.q("size")?.toIntOrNull()?.coerceIn(1, 100) ?: 24; val page = c.q("page")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        json("content" to found.drop(page * size).take(size), "page" to page, "totalElements" to found.size, "totalPages" to maxOf(1, (found.size + size - 1) / size))
    }

    get("/api/v1/touch-pos/images/{skuId}", need = "POS_VIEW") { c ->
        val sku = ErpStub.find("productSkus", c.p("skuId")) ?: notFound("image")
        ErpStub.Raw(swatch(str(sku, "skuCode")!!), "image/png")
    }

    post("/api/v1/pos/quotes/calculate", need = "POS_BILL_CREATE") { c -> quote(c, c.body) }

    get("/api/v1/touch-pos/customers", need = "POS_BILL_CREATE") { c ->
        val q = c.q("q")?.lowercase().orEmpty()
        JSONArray(ofBusiness("customers", c).filter { it.optBoolean("active", true) && (str(it, "fullName").orEmpty().lowercase().contains(q) || str(it, "phone").orEmpty().filter(Char::isDigit).contains(q)) }
            .take(20).map { json("id" to str(it, "id"), "name" to str(it, "fullName"), "phone" to str(it, "phone"), "customerCode" to str(it, "customerCode")) })
    }

    get("/api/v1/touch-pos/customers/{id}/points", need = "POS_BILL_CREATE") { c ->
        val customer = ofBusiness("customers", c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("customer")
        json("customerId" to str(customer, "id"), "availablePoints" to points(str(customer, "id")))
    }

    post("/api/v1/touch-pos/drafts", need = "POS_DRAFT_MANAGE|POS_BILL_CREATE") { c ->
        val b = c.body
        val s = ownOpen(c)?.takeIf { str(it, "id") == str(b, "sessionId") } ?: fail(409, "SESSION_NOT_OPEN", "No active shift. Reopen POS to refresh its status.")
        if (objects(b.optJSONArray("lines")).isEmpty()) bad("VALIDATION_FAILED", "Add at least one item.")
        val draft = str(b, "draftId")?.let { id -> rows("posDrafts").firstOrNull { str(it, "id") == id && str(it, "status") == "OPEN" } ?: notFound("held bill") }
            ?: rows("posDrafts").firstOrNull { str(it, "requestId") == str(b, "requestId") } ?: insert("posDrafts", json("storeId" to c.s.storeId, "status" to "OPEN"))
        draft.put("requestId", str(b, "requestId")).put("sessionId", str(s, "id")).put("customerId", b.opt("customerId") ?: JSONObject.NULL).put("redeemedPoints", b.optDouble("redeemedPoints", 0.0))
            .put("lines", b.getJSONArray("lines")).put("updatedAt", LocalDateTime.now().withNano(0).toString())
        JSONObject(draft.toString()).put("draftId", str(draft, "id"))
    }

    get("/api/v1/touch-pos/drafts", need = "POS_DRAFT_MANAGE|POS_BILL_CREATE") { c ->
        ErpStub.page(rows("posDrafts").filter { str(it, "storeId") == c.s.storeId && str(it, "status") == "OPEN" }
            .map { json("draftId" to str(it, "id"), "customerId" to it.opt("customerId"), "lineCount" to it.optJSONArray("lines")?.length(), "updatedAt" to str(it, "updatedAt")) }, c)
    }

    post("/api/v1/touch-pos/drafts/{draftId}/{action}", need = "POS_DRAFT_MANAGE|POS_BILL_CREATE") { c ->
        val draft = rows("posDrafts").firstOrNull { str(it, "id") == c.p("draftId") && str(it, "storeId") == c.s.storeId } ?: notFound("held bill")
        if (str(draft, "status") != "OPEN") fail(409, "DRAFT_NOT_OPEN", "The held bill is no longer open.")
        when (c.p("action")) {
            "resume" -> Unit
            "void" -> { if (!c.has("POS_DRAFT_MANAGE")) fail(403, "ACCESS_DENIED", "You may not discard held bills."); draft.put("status", "VOID").put("voidReason", str(c.body, "reason") ?: bad("VALIDATION_FAILED", "Enter the reason.")) }
            else -> notFound("action")
        }
        val customer = rows("customers").firstOrNull { str(it, "id") == str(draft, "customerId") }
        JSONObject(draft.toString()).put("draftId", str(draft, "id")).put("customer", customer?.let { json("id" to str(it, "id"), "name" to str(it, "fullName")) } ?: JSONObject.NULL)
    }

    post("/api/v1/whatsapp/point-redemption/challenges", need = "POS_BILL_CREATE") { c ->
        val draft = rows("posDrafts").firstOrNull { str(it, "id") == str(c.body, "draftId") && str(it, "status") == "OPEN" } ?: bad("VALIDATION_FAILED", "Save the bill before asking for the OTP.")
        val customerId = str(draft, "customerId") ?: bad("VALIDATION_FAILED", "Choose the customer whose points are redeemed.")
        val redeemed = c.body.optDouble("redeemedPoints", 0.0)
        if (redeemed <= 0 || redeemed > points(customerId)) fail(409, "INSUFFICIENT_POINTS", "The customer has only ${points(customerId)} points.")
        val challenge = insert("pointChallenges", json("draftId" to str(draft, "id"), "customerId" to customerId, "redeemedPoints" to num(redeemed),
            "code" to "%06d".format((UUID.randomUUID().mostSignificantBits ushr 1) % 1_000_000), "attempts" to 0, "status" to "SENT"))
        json("challengeId" to str(challenge, "id"), "status" to "SENT")
    }

    post("/api/v1/whatsapp/point-redemption/challenges/{id}/verify", need = "POS_BILL_CREATE") { c ->
        val ch = ErpStub.find("pointChallenges", c.p("id")) ?: notFound("challenge")
        if (str(ch, "status") == "LOCKED") fail(409, "POINT_REDEMPTION_OTP_LOCKED", "Too many wrong codes. Ask for a new OTP.")
        if (str(c.body, "code") != str(ch, "code")) {
            ch.put("attempts", ch.optInt("attempts") + 1)
            if (ch.optInt("attempts") >= 3) ch.put("status", "LOCKED")
            bad("POINT_REDEMPTION_OTP_INVALID", "The OTP is not correct.")
        }
        json("challengeId" to str(ch.put("status", "VERIFIED"), "id"), "status" to "VERIFIED")
    }

    post("/api/v1/pos/checkout", need = "POS_BILL_CREATE") { c ->
        val b = c.body
        // The same requestId answers with the sale it already made.
        str(b, "requestId")?.let { id -> rows("sales").firstOrNull { str(it, "requestId") == id } }?.let { return@post it.optJSONObject("completion") }
        val s = ownOpen(c)?.takeIf { str(it, "id") == str(b, "sessionId") } ?: fail(409, "SESSION_NOT_OPEN", "No active shift. Reopen POS to refresh its status.")
        val q = quote(c, b)
        val customer = str(b, "customerId")?.let { id -> ofBusiness("customers", c).firstOrNull { str(it, "id") == id } ?: notFound("customer") }
        val redeemed = q.optDouble("redeemedPoints")
        if (redeemed > 0) {
            val ch = ErpStub.find("pointChallenges", str(b, "pointChallengeId"))
            if (ch == null || str(ch, "status") != "VERIFIED" || str(ch, "customerId") != str(customer, "id")) fail(409, "POINT_REDEMPTION_OTP_REQUIRED", "Verify the points OTP again.")
        }
        val payable = q.optDouble("netPayable")
        val tenders = objects(b.optJSONArray("tenders"))
        if (tenders.any { str(it, "mode") !in setOf("CASH", "UPI", "CARD", "CREDIT", "REWARD_POINTS") || it.optDouble("amount", -1.0) < 0 }) bad("VALIDATION_FAILED", "Each payment needs a mode and an amount.")
        if (tenders.any { str(it, "mode") == "CREDIT" } && customer == null) fail(409, "CREDIT_NEEDS_CUSTOMER", "Choose the customer who takes the bill on credit.")
        val paid = tenders.sumOf { it.optDouble("amount", 0.0) }; val cash = tenders.filter { str(it, "mode") == "CASH" }.sumOf { it.optDouble("amount", 0.0) }
        if (paid + 0.001 < payable) fail(409, "INVALID_PAYMENT_AMOUNT", "The payment of ${num(paid)} does not cover the bill of ${num(payable)}.")
        val change = paid - payable
        if (change > cash + 0.001) fail(409, "INVALID_PAYMENT_AMOUNT", "Only cash may be paid over the bill amount.")
        val retained = if (b.optBoolean("retainChangeAsAdvance") && customer != null) change else 0.0
        // Cash tenders are kept net of the change handed back.
        var left = change
        val kept = tenders.map { t -> JSONObject(t.toString()).also { if (str(t, "mode") == "CASH" && left > 0) { val back = minOf(left, t.optDouble("amount")); left -= back; it.put("amount", num(t.optDouble("amount") - back)) } } }
        val prefix = "${c.s.businessCode}-${str(c.store, "code")}-"
        val next = (ofBusiness("sales", c).mapNotNull { str(it, "invoiceNumber")?.removePrefix(prefix)?.toIntOrNull() }.maxOrNull() ?: 0) + 1
        val at = LocalDateTime.now().withNano(0)
        val lines = objects(q.optJSONArray("lines")).mapIndexed { i, l ->
            val sku = ErpStub.find("productSkus", str(l, "skuId"))
            val product = ErpStub.find("products", str(sku, "productId"))
            rows("posBatches").first { str(it, "id") == str(l, "batchId") }.let { it.put("remainingQuantity", num(it.optDouble("remainingQuantity") - l.optDouble("quantity"))) }
            json("invoiceLineId" to UUID.randomUUID().toString(), "productName" to str(product, "productName"), "skuCode" to str(sku, "skuCode"), "quantity" to l.opt("quantity"),
                "rate" to l.opt("unitPrice"), "itemDiscount" to l.opt("discountAmount"), "discount" to l.opt("discountAmount"), "lineTotal" to l.opt("payableAmount"), "returnedQuantity" to 0, "cost" to (sku?.optDouble("costPrice") ?: 0.0))
        }
        val earned = (payable / 100).toLong()
        val balance = points(str(customer, "id")) - redeemed.toLong() + earned
        if (customer != null && (redeemed > 0 || earned > 0)) insert("rewardMovements", json("customerId" to str(customer, "id"), "daysAgo" to 0, "movementType" to "EARNED", "delta" to earned - redeemed.toLong(), "balanceAfter" to balance, "reason" to "Bill $prefix%06d".format(next)))
        str(b, "draftId")?.let { id -> rows("posDrafts").firstOrNull { str(it, "id") == id }?.put("status", "COMPLETED") }
        val sale = insert("sales", json("requestId" to str(b, "requestId"), "sessionId" to str(s, "id"), "invoiceNumber" to "$prefix%06d".format(next), "businessCode" to c.s.businessCode,
            "storeCode" to str(c.store, "code"), "storeId" to c.s.storeId, "storeName" to str(c.store, "name"), "customerName" to str(customer, "fullName"), "customerId" to str(customer, "id"),
            "cashier" to str(c.user, "username"), "terminal" to str(s, "terminalCode"), "lines" to lines, "tenders" to kept, "status" to "COMPLETED",
            "grossAmount" to q.opt("grossAmount"), "discountAmount" to q.opt("discountAmount"), "lineDiscountAmount" to q.opt("discountAmount"), "rewardBenefitAmount" to q.opt("rewardBenefitAmount"),
            "netAmount" to num(payable), "costAmount" to num(lines.sumOf { it.optDouble("cost") * it.optDouble("quantity") }), "tenderedAmount" to num(paid),
            "appliedPaymentAmount" to num(payable), "changeReturnedAmount" to num(change - retained), "changeRetainedAmount" to num(retained),
            "pointsUsed" to redeemed.toLong(), "pointsEarned" to earned, "pointsBalance" to if (customer == null) JSONObject.NULL else balance,
            "businessDate" to at.toLocalDate().toString(), "completedAt" to at.toString()))
        sale.put("invoiceId", str(sale, "id"))
        val completion = json("invoiceId" to str(sale, "id"), "invoiceNumber" to str(sale, "invoiceNumber"), "completedAt" to str(sale, "completedAt"), "netPayable" to num(payable),
            "grossAmount" to q.opt("grossAmount"), "tenderedAmount" to num(paid), "changeReturnedAmount" to num(change - retained), "changeRetainedAmount" to num(retained),
            "redeemedPoints" to redeemed.toLong(), "newlyEarnedPoints" to earned, "remainingPoints" to if (customer == null) JSONObject.NULL else balance, "customer" to (str(customer, "fullName") ?: ""))
        sale.put("completion", completion)
        c.status = 201
        completion
    }
}
