/*
 * Part of the plain ERP stand-in (see ErpStub.kt): suppliers, operating expenses and the purchase &
 * payment ledger, with the goods receipts and stock adjustments the ledger draws on. It stores what
 * the app sends in the seed's collections and answers from them.
 */
package stubs

import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import stubs.ErpStub.Call

private val supplierLimits = linkedMapOf(
    "name" to 180, "contactPerson" to 140, "phone" to 30, "email" to 180, "gstin" to 15,
    "postalCode" to 12, "addressLine" to 300, "city" to 100, "state" to 100,
)
private val expenseCategories = setOf(
    "RENT_OCCUPANCY", "UTILITIES", "EMPLOYEE_COST", "PAYMENT_CHARGES", "LOGISTICS", "ADMINISTRATION",
    "MARKETING", "REPAIRS_DEPRECIATION", "TAXES_LICENSES", "MISCELLANEOUS",
)
private val paymentModes = setOf("CASH", "BANK", "UPI", "CARD", "OTHER")

internal fun ErpStub.purchasingRoutes() {
    // ------------------------------------------------------------ suppliers
    get("/api/v1/inventory/suppliers", need = "SUPPLIER_VIEW") { c ->
        JSONArray(activeSuppliers(c).sortedBy { str(it, "name")?.lowercase() }.map(::supplierView))
    }

    post("/api/v1/inventory/suppliers", need = "SUPPLIER_CREATE") { c ->
        val row = supplierFields(c, JSONObject())
        val next = (ofBusiness("suppliers", c).mapNotNull { str(it, "code")?.substringAfter("SUP-")?.toIntOrNull() }.maxOrNull() ?: 0) + 1
        row.put("businessCode", c.s.businessCode).put("code", "SUP-%03d".format(next)).put("active", true)
            .put("createdBy", str(c.user, "displayName")).put("createdAt", stamp())
        supplierView(insert("suppliers", row))
    }

    put("/api/v1/inventory/suppliers/{id}", need = "SUPPLIER_UPDATE") { c ->
        val row = activeSuppliers(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("supplier")
        supplierFields(c, row).put("modifiedBy", str(c.user, "displayName")).put("modifiedAt", stamp())
        supplierView(row)
    }

    delete("/api/v1/inventory/suppliers/{id}", need = "SUPPLIER_DEACTIVATE") { c ->
        val row = activeSuppliers(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("supplier")
        row.put("active", false).put("modifiedBy", str(c.user, "displayName")).put("modifiedAt", stamp())
        null
    }

    post("/api/v1/inventory/audit-metadata", need = "SUPPLIER_VIEW|PRODUCT_VIEW|INVENTORY_STOCK_VIEW") { c ->
        val collection = when (str(c.body, "targetType")) {
            "INVENTORY_SUPPLIER" -> "suppliers"
            "INVENTORY_PRODUCT" -> "products"
            "INVENTORY_STOCK_BATCH" -> "stockBatches"
            else -> bad("VALIDATION_FAILED", "Choose a supported target type.")
        }
        val ids = strings(c.body.optJSONArray("targetIds"))
        if (ids.size > 100) bad("VALIDATION_FAILED", "Ask for at most 100 records at a time.")
        JSONArray(ofBusiness(collection, c).filter { str(it, "id") in ids }.map { row ->
            json("id" to str(row, "id"), "createdBy" to str(row, "createdBy"), "createdAt" to str(row, "createdAt"),
                "modifiedBy" to str(row, "modifiedBy"), "modifiedAt" to str(row, "modifiedAt"))
        })
    }

    // ------------------------------------------------------------ operating expenses
    get("/api/v1/expenses", need = "EXPENSE_VIEW") { c ->
        val from = date(c, "from"); val to = date(c, "to")
        val q = c.q("q")?.lowercase()
        val scoped = storeExpenses(c).filter { row ->
            val day = LocalDate.parse(str(row, "businessDate"))
            (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)) &&
                (c.q("category") == null || str(row, "category") == c.q("category")) &&
                (q == null || listOf("code", "payee", "referenceNumber", "description").any { str(row, it)?.lowercase()?.contains(q) == true })
        }
        val shown = scoped.filter { c.q("status") == null || str(it, "status") == c.q("status") }
            .sortedWith(compareByDescending<JSONObject> { str(it, "businessDate") }.thenByDescending { str(it, "code") })
        val posted = scoped.filter { str(it, "status") == "POSTED" }
        page(shown, c, 25).put("postedTotal", num(posted.sumOf { it.optDouble("amount", 0.0) })).put("postedCount", posted.size)
            .put("draftCount", scoped.count { str(it, "status") == "DRAFT" }).put("reversedCount", scoped.count { str(it, "status") == "REVERSED" })
    }

    post("/api/v1/expenses", need = "EXPENSE_CREATE") { c ->
        val row = expenseFields(c, JSONObject())
        val month = LocalDate.parse(str(row, "businessDate")).format(DateTimeFormatter.ofPattern("yyyyMM"))
        val next = storeExpenses(c).count { str(it, "code")?.startsWith("EXP-$month-") == true } + 1
        row.put("businessCode", c.s.businessCode).put("storeId", c.s.storeId).put("code", "EXP-$month-%04d".format(next))
            .put("status", "DRAFT").put("createdBy", str(c.user, "displayName"))
        insert("expenses", row)
    }

    put("/api/v1/expenses/{id}", need = "EXPENSE_UPDATE") { c ->
        expenseFields(c, expenseIn(c, "DRAFT", "Only a draft expense can be edited."))
    }

    post("/api/v1/expenses/{id}/post", need = "EXPENSE_POST") { c ->
        expenseIn(c, "DRAFT", "Only a draft expense can be posted.").put("status", "POSTED").put("postedBy", str(c.user, "displayName"))
    }

    post("/api/v1/expenses/{id}/reverse", need = "EXPENSE_REVERSE") { c ->
        val row = expenseIn(c, "POSTED", "Only a posted expense can be reversed.")
        val reason = str(c.body, "reason")?.trim() ?: bad("VALIDATION_FAILED", "Enter the reversal reason.")
        row.put("status", "REVERSED").put("reversalReason", reason).put("reversedBy", str(c.user, "displayName"))
    }

    // ------------------------------------------------------------ purchase & payment ledger
    get("/api/v1/purchase-ledger", need = "PURCHASE_LEDGER_VIEW") { c ->
        val month = c.q("month")?.let { runCatching { YearMonth.parse(it) }.getOrNull() ?: bad("INVALID_MONTH", "Use the YYYY-MM form for the month.") }
        val q = c.q("q")?.lowercase()
        val rows = ledger(c).filter { row ->
            (month == null || YearMonth.from(LocalDate.parse(str(row, "invoiceDate"))) == month) &&
                (c.q("source") == null || str(row, "sourceType") == c.q("source")) &&
                (c.q("status") == null || str(row, "paymentStatus") == c.q("status")) &&
                (q == null || listOf("poNumber", "grnNumber", "supplierInvoiceNumber", "supplierName", "supplierCode").any { str(row, it)?.lowercase()?.contains(q) == true })
        }.sortedWith(compareByDescending<JSONObject> { str(it, "invoiceDate") }.thenByDescending { str(it, "grnNumber") })
        page(rows, c, 25).put("grossTotal", num(rows.sumOf { it.optDouble("grossAmount", 0.0) }))
            .put("paidTotal", num(rows.sumOf { it.optDouble("paidAmount", 0.0) }))
            .put("outstandingTotal", num(rows.sumOf { it.optDouble("outstandingAmount", 0.0) }))
    }

    post("/api/v1/purchase-ledger/sync", need = "PURCHASE_LEDGER_SYNC") { c ->
        val recorded = ledger(c).filter { str(it, "sourceType") == "GRN" }.mapNotNull { str(it, "grnNumber") }.toSet()
        val fresh = ofBusiness("goodsReceipts", c).filter { str(it, "status") == "POSTED" && str(it, "grnNumber") !in recorded }
        for (receipt in fresh) {
            val gross = receipt.optDouble("grossAmount", 0.0)
            insert("purchaseLedger", ledgerEntry(c, "GRN", str(receipt, "grnNumber"), str(receipt, "supplierInvoiceNumber"), dated(receipt, "receivedDate"),
                receipt.optDouble("taxableAmount", gross), receipt.optDouble("gstAmount", 0.0), gross, 0.0)
                .put("supplierName", str(receipt, "supplierName")).put("supplierCode", str(receipt, "supplierCode")).put("poNumber", str(receipt, "poNumber")))
        }
        json("synced" to fresh.size, "message" to if (fresh.isEmpty()) "No new goods receipts to sync." else "${fresh.size} goods receipts synced to the ledger.")
    }

    post("/api/v1/purchase-ledger/manual", need = "PURCHASE_LEDGER_MANUAL_CREATE") { c ->
        val b = c.body
        val grn = str(b, "grnNumber")?.trim() ?: bad("VALIDATION_FAILED", "Enter the GRN number.")
        val invoice = str(b, "supplierInvoiceNumber")?.trim() ?: bad("VALIDATION_FAILED", "Enter the supplier invoice number.")
        if (ledger(c).any { str(it, "grnNumber").equals(grn, ignoreCase = true) }) fail(409, "DUPLICATE_GRN", "GRN $grn is already in the ledger.")
        val invoiceDate = day(b, "invoiceDate", "invoice date") ?: bad("VALIDATION_FAILED", "Enter the invoice date.")
        val gross = amount(b, "grossAmount", "gross amount"); val paid = amount(b, "paidAmount", "paid amount")
        checkPayment(b, gross, paid)
        insert("purchaseLedger", ledgerEntry(c, str(b, "sourceType") ?: "MANUAL", grn, invoice, invoiceDate.toString(),
            amount(b, "taxableAmount", "taxable amount"), amount(b, "gstAmount", "GST amount"), gross, paid)
            .put("dueDate", day(b, "dueDate", "due date")?.toString()).put("paymentMode", str(b, "paymentMode")).put("paymentReference", str(b, "paymentReference")))
    }

    get("/api/v1/purchase-ledger/direct/adjustments", need = "PURCHASE_LEDGER_MANUAL_CREATE") { c ->
        val q = c.q("q")?.lowercase()
        JSONArray(directAdjustments(c).filter { row -> q == null || listOf("adjustmentNumber", "productName").any { str(row, it)?.lowercase()?.contains(q) == true } }
            .map { json("id" to str(it, "id"), "adjustmentNumber" to str(it, "adjustmentNumber"), "productName" to str(it, "productName"), "quantity" to it.opt("quantity")) })
    }

    post("/api/v1/purchase-ledger/direct", need = "PURCHASE_LEDGER_MANUAL_CREATE") { c ->
        val b = c.body
        val ids = strings(b.optJSONArray("stockAdjustmentIds"))
        if (ids.isEmpty()) bad("VALIDATION_FAILED", "Select at least one stock adjustment.")
        val open = directAdjustments(c)
        val chosen = ids.map { id -> open.firstOrNull { str(it, "id") == id } ?: fail(409, "ADJUSTMENT_NOT_ELIGIBLE", "A selected stock adjustment is no longer open for a direct purchase.") }
        val purchaseDate = day(b, "purchaseDate", "purchase date") ?: bad("VALIDATION_FAILED", "Enter the purchase date.")
        val gross = amount(b, "grossAmount", "gross amount"); val paid = amount(b, "paidAmount", "paid amount")
        if (gross <= 0.0) bad("VALIDATION_FAILED", "Enter gross amount.")
        checkPayment(b, gross, paid)
        val entry = insert("purchaseLedger", ledgerEntry(c, "DIRECT", chosen.joinToString(", ") { str(it, "adjustmentNumber").orEmpty() }, null, purchaseDate.toString(), gross, 0.0, gross, paid)
            .put("dueDate", day(b, "dueDate", "due date")?.toString()).put("paymentMode", str(b, "paymentMode")).put("paymentReference", str(b, "paymentReference"))
            .put("stockAdjustmentIds", JSONArray(ids)))
        chosen.forEach { it.put("purchaseLedgerEntryId", str(entry, "id")) }
        entry
    }
}

private fun stamp() = ErpStub.now().let { java.time.Instant.ofEpochMilli(it).toString() }

private fun ErpStub.activeSuppliers(c: Call) = ofBusiness("suppliers", c).filter { it.optBoolean("active", true) }

private fun ErpStub.supplierView(row: JSONObject): JSONObject =
    json(*(listOf("id", "code") + supplierLimits.keys + "paymentTermsDays").map { it to row.opt(it)?.takeUnless { v -> v == JSONObject.NULL } }.toTypedArray())

/** Checks the supplier fields of the request and copies them into row. */
private fun ErpStub.supplierFields(c: Call, row: JSONObject): JSONObject {
    val b = c.body
    val name = str(b, "name")?.trim() ?: bad("VALIDATION_FAILED", "Enter the supplier / business name.")
    for ((key, max) in supplierLimits) if ((str(b, key)?.trim()?.length ?: 0) > max) bad("VALIDATION_FAILED", "$key is too long (maximum $max characters).")
    val gstin = str(b, "gstin")?.trim()?.uppercase()
    if (gstin != null && !Regex("[0-9A-Z]{15}").matches(gstin)) bad("VALIDATION_FAILED", "GSTIN must contain 15 letters and digits.")
    if (gstin != null && activeSuppliers(c).any { str(it, "gstin") == gstin && str(it, "id") != str(row, "id") }) fail(409, "DUPLICATE_GSTIN", "Another supplier already uses GSTIN $gstin.")
    val terms = b.opt("paymentTermsDays")?.toString()?.toIntOrNull() ?: 0
    if (terms !in 0..3650) bad("VALIDATION_FAILED", "Payment terms must be a whole number from 0 to 3650 days.")
    for (key in supplierLimits.keys) row.put(key, str(b, key)?.trim() ?: JSONObject.NULL)
    return row.put("name", name).put("gstin", gstin ?: JSONObject.NULL).put("paymentTermsDays", terms)
}

/** Expenses of the session's store; seed rows get their date from monthsAgo/day. */
private fun ErpStub.storeExpenses(c: Call) = ofBusiness("expenses", c).filter { row ->
    if (str(row, "storeId") == null) row.put("storeId", str(storeByCode(c.s.businessCode, str(row, "storeCode")), "id"))
    dated(row, "businessDate")
    str(row, "storeId") == c.s.storeId
}

private fun ErpStub.expenseIn(c: Call, status: String, message: String): JSONObject {
    val row = storeExpenses(c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("expense")
    if (str(row, "status") != status) fail(409, "INVALID_EXPENSE_STATE", message)
    return row
}

/** Checks the expense fields of the request and copies them into row. */
private fun ErpStub.expenseFields(c: Call, row: JSONObject): JSONObject {
    val b = c.body
    val businessDate = day(b, "businessDate", "business date") ?: bad("VALIDATION_FAILED", "Enter the business date.")
    if (businessDate.isAfter(today())) bad("VALIDATION_FAILED", "The business date cannot be in the future.")
    val category = str(b, "category")?.takeIf { it in expenseCategories } ?: bad("VALIDATION_FAILED", "Choose an expense category.")
    val description = str(b, "description")?.trim() ?: bad("VALIDATION_FAILED", "Enter a description.")
    val mode = str(b, "paymentMode")?.takeIf { it in paymentModes } ?: bad("VALIDATION_FAILED", "Choose a payment mode.")
    val amount = amount(b, "amount", "expense amount")
    if (amount <= 0.0) bad("VALIDATION_FAILED", "The expense amount must be more than zero.")
    val tax = amount(b, "taxAmount", "GST amount")
    if (tax > amount) bad("VALIDATION_FAILED", "GST cannot be more than the expense amount.")
    return row.put("businessDate", businessDate.toString()).put("category", category).put("description", description)
        .put("payee", str(b, "payee")?.trim() ?: "").put("paymentMode", mode).put("referenceNumber", str(b, "referenceNumber")?.trim() ?: "")
        .put("amount", num(amount)).put("taxAmount", num(tax)).put("taxInclusive", b.optBoolean("taxInclusive", true))
}

/** Ledger entries of the business, with their outstanding amount and payment status. */
private fun ErpStub.ledger(c: Call) = ofBusiness("purchaseLedger", c).onEach { row ->
    dated(row, "invoiceDate")
    val gross = row.optDouble("grossAmount", 0.0); val paid = row.optDouble("paidAmount", 0.0)
    row.put("outstandingAmount", num(gross - paid)).put("paymentStatus", if (paid <= 0.0) "PENDING" else if (paid >= gross) "PAID" else "PARTIAL")
}

private fun ErpStub.ledgerEntry(c: Call, source: String, grn: String?, invoice: String?, date: String?, taxable: Double, gst: Double, gross: Double, paid: Double) = json(
    "businessCode" to c.s.businessCode, "sourceType" to source, "grnNumber" to grn, "supplierInvoiceNumber" to invoice, "invoiceDate" to date,
    "taxableAmount" to num(taxable), "gstAmount" to num(gst), "grossAmount" to num(gross), "paidAmount" to num(paid),
    "paymentDate" to if (paid > 0) date else null, "createdBy" to str(c.user, "displayName"),
)

/** Approved stock increases marked as a new purchase that no ledger entry holds yet. */
private fun ErpStub.directAdjustments(c: Call) = ofBusiness("stockAdjustments", c).filter {
    str(it, "status") == "APPROVED" && str(it, "type") == "PHYSICAL_INCREASE" && str(it, "purchaseLedgerTreatment") == "DIRECT_PURCHASE" && str(it, "purchaseLedgerEntryId") == null
}

private fun ErpStub.checkPayment(b: JSONObject, gross: Double, paid: Double) {
    if (paid < 0 || paid > gross) bad("VALIDATION_FAILED", "The paid amount must be between 0 and the gross amount.")
    if (paid > 0 && str(b, "paymentMode") == null) bad("VALIDATION_FAILED", "Choose the payment mode of the paid amount.")
}

/** A seed row's date: kept when present, else the first of the month monthsAgo months back. */
private fun ErpStub.dated(row: JSONObject, key: String): String {
    str(row, key)?.let { return it }
    val value = today().withDayOfMonth(1).minusMonths(row.optLong("monthsAgo")).toString()
    row.put(key, value)
    return value
}

private fun ErpStub.day(b: JSONObject, key: String, label: String): LocalDate? =
    str(b, key)?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() ?: bad("VALIDATION_FAILED", "Use the YYYY-MM-DD form for the $label.") }

private fun ErpStub.amount(b: JSONObject, key: String, label: String): Double {
    val value = b.opt(key)?.takeUnless { it == JSONObject.NULL }?.toString()?.trim()?.toBigDecimalOrNull() ?: bad("VALIDATION_FAILED", "Enter the $label.")
    if (value < BigDecimal.ZERO) bad("VALIDATION_FAILED", "The $label cannot be negative.")
    return value.toDouble()
}
