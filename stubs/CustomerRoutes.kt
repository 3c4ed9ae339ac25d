/*
 * Part of the plain ERP stand-in (see ErpStub.kt): the customer directory, WhatsApp consent, the
 * customer card send, and the customer account (receipts, invoices to link, ledger and its CSV).
 * Customers and account receipts come from seed.json ("customers", "customerReceipts") and from
 * what the app sends.
 */
package stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject
import stubs.ErpStub.Call

private val receiptTypes = mapOf(
    "advance-receipts" to ("ADVANCE_RECEIPT" to "CUSTOMER_ADVANCE_RECEIVE"),
    "credit-collections" to ("CREDIT_COLLECTION" to "CUSTOMER_CREDIT_COLLECT"),
    "manual-credits" to ("MANUAL_CREDIT" to "CUSTOMER_MANUAL_CREDIT_ADD"),
    "account-receivables" to ("ACCOUNT_RECEIVABLE" to "CUSTOMER_MANUAL_CREDIT_ADD"),
)
private val customerKeys = listOf("fullName", "phone", "email", "businessName", "gstin", "preferredChannel", "addressLine", "city", "state", "postalCode",
    "creditMode", "creditEnabled", "creditLimit", "paymentTermsDays", "maximumOverdueDays", "approvalThreshold", "marketingConsent")

internal fun ErpStub.customerRoutes() {
    fun customer(c: Call): JSONObject = ofBusiness("customers", c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("customer")
    fun digits(phone: String?) = phone.orEmpty().filter(Char::isDigit).takeLast(10)
    fun consentOf(cu: JSONObject) = cu.optJSONObject("whatsappConsent") ?: JSONObject().put("optedIn", false).put("preferredLanguage", "en_IN")
    fun receipts(cu: JSONObject) = rows("customerReceipts").filter { str(it, "customerId") == str(cu, "id") }
    fun total(rows: List<JSONObject>, vararg types: String) = rows.filter { str(it, "type") in types }.sumOf { it.optDouble("amount", 0.0) }
    fun advance(cu: JSONObject) = total(receipts(cu), "advance-receipts")
    fun outstanding(cu: JSONObject) = receipts(cu).let { total(it, "manual-credits", "account-receivables") - total(it, "credit-collections") }
    fun occurred(r: JSONObject) = str(r, "occurredAt") ?: LocalDateTime.of(today().minusDays(r.optLong("daysAgo")), LocalTime.NOON).toString()
    fun invoices(c: Call, cu: JSONObject) = ofBusiness("sales", c).filter {
        str(it, "status") == "COMPLETED" && (str(it, "customerId") == str(cu, "id") || str(it, "customerName") == str(cu, "fullName"))
    }
    fun balanceDue(sale: JSONObject) = sale.optDouble("netAmount") - rows("customerReceipts").filter { str(it, "type") == "manual-credits" && str(it, "sourceInvoiceId") == str(sale, "id") }.sumOf { it.optDouble("amount") }
    // Stored fields from a create or update body: blank text is kept as null, the code stays the server's.
    fun apply(cu: JSONObject, body: JSONObject): JSONObject {
        if (str(if (body.has("fullName")) body else cu, "fullName") == null) bad("CUSTOMER_NAME_REQUIRED", "Enter the customer name.")
        for (key in customerKeys) if (body.has(key)) cu.put(key, body.get(key))
        return cu
    }

    get("/api/v1/customers", need = "CUSTOMER_VIEW") { c -> JSONArray(ofBusiness("customers", c).map { JSONObject(it.toString()).apply { remove("whatsappConsent") } }) }

    post("/api/v1/customers", need = "CUSTOMER_CREATE") { c ->
        val mine = ofBusiness("customers", c)
        val cu = apply(JSONObject().put("businessCode", c.s.businessCode).put("active", true).put("customerCode", "CUS-%04d".format(mine.size + 1)), c.body)
        if (digits(str(cu, "phone")).isNotEmpty() && mine.any { digits(str(it, "phone")) == digits(str(cu, "phone")) }) fail(409, "CUSTOMER_PHONE_EXISTS", "Another customer has this phone number.")
        insert("customers", cu).let { json("id" to str(it, "id"), "customerCode" to str(it, "customerCode"), "message" to "Customer ${str(it, "customerCode")} created.") }
    }

    // The dialog updates with PATCH, the other save with PUT; both change the same record.
    val update: (Call) -> Any? = { c ->
        val cu = customer(c)
        val consent = consentOf(cu)
        val phoneChanged = c.body.has("phone") && digits(c.body.optString("phone")) != digits(str(cu, "phone"))
        val sent = c.body.optJSONObject("whatsappConsent")
        if (phoneChanged && consent.optBoolean("optedIn") && sent?.optBoolean("confirmPhoneChange") != true)
            fail(409, "WHATSAPP_CONSENT_RECONFIRM", "Re-confirm WhatsApp consent for the new phone number before saving.")
        if (sent != null && !c.has("WHATSAPP_CONFIGURE")) fail(403, "ACCESS_DENIED", "You do not have permission to change WhatsApp consent.")
        apply(cu, c.body)
        if (sent != null) {
            cu.put("whatsappConsent", JSONObject().put("optedIn", sent.optBoolean("optedIn")).put("source", sent.optString("source"))
                .put("preferredLanguage", sent.optString("preferredLanguage", "en_IN")).put("phoneE164", "+91" + digits(str(cu, "phone"))))
        } else if (phoneChanged) cu.put("whatsappConsent", consent.put("optedIn", false))
        json("id" to str(cu, "id"), "message" to "Customer ${str(cu, "customerCode")} updated.")
    }
    patch("/api/v1/customers/{id}", need = "CUSTOMER_UPDATE", handler = update)
    put("/api/v1/customers/{id}", need = "CUSTOMER_UPDATE", handler = update)
    // A client that cannot send PATCH posts it with X-HTTP-Method-Override (see ErpClient).
    post("/api/v1/customers/{id}", need = "CUSTOMER_UPDATE") { c ->
        if (c.exchange.requestHeaders.getFirst("X-HTTP-Method-Override") != "PATCH") fail(405, "METHOD_NOT_ALLOWED", "POST is not allowed on ${c.path}.")
        update(c)
    }

    get("/api/v1/whatsapp/customers/{id}/consent", need = "WHATSAPP_CONFIGURE|WHATSAPP_SEND") { c ->
        val consent = consentOf(customer(c))
        json("opted_in" to consent.optBoolean("optedIn"), "preferred_language" to consent.optString("preferredLanguage", "en_IN"),
            "opt_in_source" to str(consent, "source"), "phone_e164" to str(consent, "phoneE164"))
    }
    put("/api/v1/whatsapp/customers/{id}/consent(/pos)?", need = "WHATSAPP_CONFIGURE|WHATSAPP_SEND") { c ->
        val cu = customer(c)
        val source = if (c.path.endsWith("/pos")) "POS_VERBAL_CONFIRMATION" else c.body.optString("source", "POS_VERBAL_CONFIRMATION")
        cu.put("whatsappConsent", JSONObject().put("optedIn", c.body.optBoolean("optedIn")).put("preferredLanguage", c.body.optString("preferredLanguage", "en_IN"))
            .put("source", source).put("phoneE164", "+91" + digits(str(cu, "phone"))))
        null
    }

    // Status and card sends are idempotent by key: a repeated key answers what the first call did.
    fun once(c: Call, action: String, run: (JSONObject) -> JSONObject): JSONObject {
        val key = c.body.optString("idempotencyKey").ifBlank { bad("IDEMPOTENCY_KEY_REQUIRED", "An idempotency key is required.") }
        rows("customerActions").firstOrNull { str(it, "key") == key && str(it, "action") == action }?.let { return it.getJSONObject("result") }
        val cu = customer(c)
        return run(cu).also { insert("customerActions", json("key" to key, "action" to action, "customerId" to str(cu, "id"), "result" to it)) }
    }
    post("/api/v1/customers/{id}/status", need = "CUSTOMER_STATUS_MANAGE") { c ->
        once(c, "status") { cu ->
            val active = when (c.body.optString("status")) { "true" -> true; "false" -> false; else -> bad("INVALID_STATUS", "Send status true or false.") }
            if (cu.optBoolean("active") == active) fail(409, "CUSTOMER_STATUS_UNCHANGED", "The customer is already ${if (active) "active" else "inactive"}.")
            cu.put("active", active)
            json("id" to str(cu, "id"), "active" to active)
        }
    }
    post("/api/v1/customers/{id}/send-whatsapp", need = "CUSTOMER_CARD_SEND") { c ->
        once(c, "send") { cu ->
            if (!cu.optBoolean("active")) fail(409, "CUSTOMER_INACTIVE", "Activate the customer before sending the card.")
            if (digits(str(cu, "phone")).length < 10) fail(422, "CUSTOMER_PHONE_REQUIRED", "The customer has no phone number.")
            if (!consentOf(cu).optBoolean("optedIn")) fail(409, "WHATSAPP_CONSENT_REQUIRED", "The customer has not opted in to WhatsApp messages.")
            insert("customerCardSends", json("customerId" to str(cu, "id"), "phone" to str(cu, "phone"), "reason" to c.body.optString("reason").take(250), "sentAt" to LocalDateTime.now().toString()))
        }
    }

    get("/api/v1/customers/{id}/account-invoices", need = "CUSTOMER_VIEW") { c ->
        val q = c.q("q").orEmpty().lowercase()
        JSONArray(invoices(c, customer(c)).filter { str(it, "invoiceNumber")!!.lowercase().contains(q) }
            .map { json("invoiceId" to str(it, "id"), "invoiceNumber" to str(it, "invoiceNumber"), "balanceDue" to num(balanceDue(it))) })
    }

    // The ledger as a page (JSON) or, for a download (no JSON in Accept) and the export path, as CSV.
    val ledger: (Call) -> Any? = { c ->
        val cu = ofBusiness("customers", c).firstOrNull { str(it, "id") == c.groups[0] } ?: notFound("customer")
        val from = date(c, "from"); val to = date(c, "to")
        if (from != null && to != null && to.isBefore(from)) bad("INVALID_DATE_RANGE", "To date must be on or after From date.")
        val q = c.q("q").orEmpty().lowercase()
        val rows = receipts(cu).map { JSONObject(it.toString()).put("occurredAt", occurred(it)).put("receiptType", receiptTypes[str(it, "type")]?.first) }.filter { r ->
            val day = LocalDate.parse(r.getString("occurredAt").take(10))
            (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)) &&
                when (c.q("accountType") ?: "ALL") { "ADVANCE" -> str(r, "type") == "advance-receipts"; "CREDIT" -> str(r, "type") != "advance-receipts"; else -> true } &&
                listOf("receiptNumber", "invoiceNumber", "referenceNumber", "reason").any { str(r, it).orEmpty().lowercase().contains(q) }
        }.sortedByDescending { it.getString("occurredAt") }
        if (c.groups[1].isNotEmpty() || c.exchange.requestHeaders.getFirst("Accept").orEmpty().contains("json").not()) {
            val csv = StringBuilder("Receipt,Date,Type,Amount,Payment mode,Reference,Reason\n")
            rows.forEach { r -> csv.append(listOf("receiptNumber", "occurredAt", "receiptType", "amount", "paymentMode", "referenceNumber", "reason").joinToString(",") { "\"" + str(r, it).orEmpty().replace("\"", "\"\"") + "\"" }).append('\n') }
            ErpStub.Raw(csv.toString().toByteArray(), "text/csv; charset=UTF-8")
        } else page(rows, c, 10).put("advanceBalance", num(advance(cu))).put("creditOutstanding", num(outstanding(cu)))
    }
    get("/api/v1/read/customers/([^/]+)/account-ledger(/export)?", need = "CUSTOMER_VIEW", handler = ledger)

    post("/api/v1/customers/{id}/{type}") { c ->
        val (receiptType, authority) = receiptTypes[c.p("type")] ?: notFound("customer account action")
        if (!c.has(authority)) fail(403, "ACCESS_DENIED", "You do not have permission for this action.")
        val cu = customer(c)
        val b = c.body
        val requestId = b.optString("requestId").ifBlank { bad("REQUEST_ID_REQUIRED", "A request id is required.") }
        // A repeated request id returns the first receipt; the same id with another body conflicts.
        rows("customerReceipts").firstOrNull { str(it, "requestId") == requestId }?.let { old ->
            if (old.optJSONObject("request")?.toString() != b.toString()) fail(409, "CUSTOMER_BALANCE_REQUEST_CONFLICT", "This request id was already used for a different receipt.")
            return@post old
        }
        if (!cu.optBoolean("active")) fail(409, "CUSTOMER_INACTIVE", "Activate this customer before posting a receipt.")
        val amount = b.optDouble("amount", 0.0)
        if (amount < 0.01) fail(422, "INVALID_AMOUNT", "Enter an amount of at least ₹0.01.")
        val invoice = str(b, "sourceInvoiceId")?.let { id -> invoices(c, cu).firstOrNull { str(it, "id") == id } ?: fail(422, "INVOICE_NOT_LINKED", "Select a completed invoice of this customer.") }
        when (c.p("type")) {
            "credit-collections" -> if (amount > outstanding(cu) + 0.001) fail(422, "CREDIT_COLLECTION_EXCEEDS_OUTSTANDING", "The customer owes only ${num(outstanding(cu))}.")
            "manual-credits" -> {
                if (invoice == null) fail(422, "INVOICE_REQUIRED", "Select a completed invoice.")
                if (amount > balanceDue(invoice) + 0.001) fail(422, "AMOUNT_EXCEEDS_INVOICE", "Only ${num(balanceDue(invoice))} of this invoice can be converted.")
            }
        }
        val number = "CAR-%05d".format(rows("customerReceipts").size + 1)
        val row = insert("customerReceipts", json(
            "customerId" to str(cu, "id"), "requestId" to requestId, "request" to JSONObject(b.toString()), "type" to c.p("type"), "receiptType" to receiptType,
            "receiptNumber" to number, "amount" to num(amount), "paymentMode" to str(b, "paymentMode"), "referenceNumber" to str(b, "referenceNumber"),
            "reason" to str(b, "reason"), "dueDate" to str(b, "dueDate"), "correctionMode" to str(b, "correctionMode"), "sourceInvoiceId" to str(invoice, "id"),
            "invoiceNumber" to str(invoice, "invoiceNumber"), "customerName" to str(cu, "fullName"), "storeName" to str(c.store, "name"),
            "createdBy" to str(c.user, "displayName"), "occurredAt" to LocalDateTime.now().withNano(0).toString(), "status" to "POSTED",
        ))
        row.put("receiptId", str(row, "id")).put("customerAdvanceAfter", num(advance(cu))).put("postInvoiceCreditOutstanding", num(outstanding(cu)))
    }
}
