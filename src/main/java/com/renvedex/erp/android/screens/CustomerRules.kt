/*
 * Defines customer-screen rules: option lists, null-safe JSON text reading, phone keys, ranked
 * search, validation of receipt form input into a request body, and a ledger query-string builder.
 * customerSearchScore reads fields through customerText and uses nearText for one-typo name
 * matches. customerReceiptBody checks its input against customerTransactions and
 * customerCorrectionModes and reports each failure as an IllegalArgumentException with a
 * user-facing message.
 */
package com.renvedex.erp.android.screens

import java.math.BigDecimal
import java.time.LocalDate
import java.util.Locale

import kotlin.math.abs
import kotlin.math.min

import org.json.JSONObject

/**
 * Each entry is key, label and a code string; the last two keys share the same code.
 */
internal val customerTransactions = listOf(
    Triple("advance-receipts", "Receive customer advance", "CUSTOMER_ADVANCE_RECEIVE"),
    Triple("credit-collections", "Collect credit payment", "CUSTOMER_CREDIT_COLLECT"),
    Triple("manual-credits", "Convert invoice payment to credit", "CUSTOMER_MANUAL_CREDIT_ADD"),
    Triple("account-receivables", "Add separate account receivable", "CUSTOMER_MANUAL_CREDIT_ADD")
)

internal val customerCorrectionModes = listOf(
    "CASH_RETURNED",
    "UPI_REFUND",
    "CARD_REFUND",
    "BANK_ADJUSTMENT",
    "SHORT_PAYMENT_RECEIVED"
)

/**
 * optString gives empty for a missing key and the text "null" for a JSON null; both end up as
 * empty.
 */
internal fun JSONObject.customerText(key: String): String =
    optString(key).takeUnless { it == "null" }.orEmpty()
@JvmName("customerTextOf") internal fun customerText(source: JSONObject, key: String): String = source.customerText(key)

/**
 * Keeps only the digits, then their last ten, so "+91 98765-43210" gives "9876543210", and shorter
 * inputs stay as they are.
 */
internal fun customerPhoneKey(value: String): String =
    value.filter(Char::isDigit).takeLast(10)

/**
 * Lower is a better match: 10 for a blank query, 0 to 5 for a match, -1 for none.
 */
internal fun customerSearchScore(item: JSONObject, query: String): Int {
    val normalized = query.trim().lowercase(Locale.ROOT)
    if (normalized.isEmpty()) return 10

    val name = item.customerText("fullName").lowercase(Locale.ROOT)
    val phone = item.customerText("phone").lowercase(Locale.ROOT)
    val code = item.customerText("customerCode").lowercase(Locale.ROOT)
    val gstin = item.customerText("gstin").lowercase(Locale.ROOT)
    val searchable = listOf(
        name,
        phone,
        code,
        gstin,
        item.customerText("addressLine").lowercase(Locale.ROOT),
        item.customerText("city").lowercase(Locale.ROOT),
        item.customerText("state").lowercase(Locale.ROOT),
        item.customerText("postalCode").lowercase(Locale.ROOT)
    ).joinToString(" ")

    // Each term must appear in the joined fields or, if it has at least four letters, be within
    // one edit of a name word of at least four letters; "ramsh" matches "Ramesh Kumar" this way.
    val terms = normalized.split(Regex("\\s+"))
    if (!terms.all { term ->
            searchable.contains(term) || term.length >= 4 && name.split(Regex("\\s+")).any {
                it.length >= 4 && nearText(term, it)
            }
        }) return -1

    // Ranks the whole query: exact identifier, exact name, identifier prefix, name prefix, any
    // substring, else 5 for a fuzzy-only hit like "ramsh".
    return when {
        normalized == phone || normalized == code || normalized == gstin -> 0
        normalized == name -> 1
        phone.startsWith(normalized) || code.startsWith(normalized) || gstin.startsWith(normalized) -> 2
        name.startsWith(normalized) -> 3
        searchable.contains(normalized) -> 4
        else -> 5
    }
}

// True when the two words are at most one edit (insert, delete or replace) apart.
private fun nearText(left: String, right: String): Boolean {
    // Lengths more than one apart can never be one edit apart, so the table is skipped.
    if (abs(left.length - right.length) > 1) return false
    var previous = IntArray(right.length + 1) { it }
    left.indices.forEach { i ->
        val current = IntArray(right.length + 1).also { it[0] = i + 1 }
        right.indices.forEach { j ->
            current[j + 1] = min(
                min(current[j] + 1, previous[j + 1] + 1),
                previous[j] + if (left[i] == right[j]) 0 else 1
            )
        }
        previous = current
    }
    return previous[right.length] <= 1
}

internal fun customerReceiptBody(
    requestId: String,
    type: String,
    amount: String,
    payment: String,
    invoice: String,
    reference: String,
    reason: String,
    due: String,
    correction: String
): JSONObject {
    customerTransactions.firstOrNull { it.first == type }
        ?: throw IllegalArgumentException("Select a transaction.")
    // "10.50" passes as 10.5 with scale 1, while "1.005" (scale 3) and "0.001" (below 0.01) are
    // rejected.
    val value = amount.toBigDecimalOrNull()
    if (
        value == null ||
        value < BigDecimal("0.01") ||
        value.stripTrailingZeros().scale() > 2
    ) throw IllegalArgumentException("Enter an amount of at least ₹0.01 with up to two decimal places.")
    if (reason.trim().length !in 1..500) {
        throw IllegalArgumentException("Enter a reason (up to 500 characters).")
    }
    val manual = type == "manual-credits"
    // Both manual credits and account receivables are booked as account adjustments.
    val account = manual || type == "account-receivables"
    if (manual && invoice.isBlank()) {
        throw IllegalArgumentException("Select a completed invoice.")
    }
    if (manual && correction !in customerCorrectionModes) {
        throw IllegalArgumentException("Select the original payment correction.")
    }
    if (account) {
        runCatching { LocalDate.parse(due) }
            .getOrElse { throw IllegalArgumentException("Select a valid due date.") }
    }
    if (!account && payment !in listOf("CASH", "UPI", "CARD", "BANK_TRANSFER", "CHEQUE")) {
        throw IllegalArgumentException("Select a payment mode.")
    }
    // && binds before ||, so the reference may be blank only for a non-account CASH payment; the
    // length limit counts the untrimmed text.
    val validReference = reference.length <= 100 && (!account && payment == "CASH" || reference.isNotBlank())
    if (!validReference) {
        throw IllegalArgumentException("Enter a reference number (up to 100 characters).")
    }
    // A blank invoice or reference becomes JSON null, and the due date and correction mode are
    // sent only for the types that checked them.
    return JSONObject()
        .put("requestId", requestId)
        .put("amount", value)
        .put("paymentMode", if (account) "ACCOUNT_ADJUSTMENT" else payment)
        .put("sourceInvoiceId", invoice.ifBlank { null } ?: JSONObject.NULL)
        .put("referenceNumber", reference.trim().ifBlank { null } ?: JSONObject.NULL)
        .put("reason", reason.trim())
        .put("dueDate", if (account) due else JSONObject.NULL)
        .put("correctionMode", if (manual) correction else JSONObject.NULL)
}

internal fun customerLedgerQuery(
    from: String,
    to: String,
    type: String,
    query: String,
    page: Int? = null
): String {
    // Blank dates are left out; a non-blank one that is not an ISO date makes LocalDate.parse
    // throw.
    val start = from.takeIf(String::isNotBlank)?.let(LocalDate::parse)
    val end = to.takeIf(String::isNotBlank)?.let(LocalDate::parse)
    if (start != null && end != null && end.isBefore(start)) {
        throw IllegalArgumentException("To date must be on or after From date.")
    }
    // The page size is fixed at ten and the paging part is added only when a page is given; page 2
    // appends "&page=2&size=10" after the q parameter.
    val paging = page?.let { "&page=$it&size=10" }.orEmpty()
    var value = "accountType=${type.encode()}"
    if (start != null) value += "&from=$start"
    if (end != null) value += "&to=$end"
    return value + "&q=${query.trim().encode()}" + paging
}
