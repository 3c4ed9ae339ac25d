package com.renvedex.erp.android.screens

import com.renvedex.erp.android.ErpViewModel
import java.math.BigDecimal
import java.util.UUID

import org.json.JSONObject

suspend fun lookupCompletedReturn(
    number: String,
    request: suspend (String) -> Any?
): JSONObject {
    // Blank input fails before any network request; the trimmed value is what gets encoded.
    if (number.isBlank()) throw IllegalArgumentException("Enter a return number.")
    val path = "/api/v1/pos/returns?returnNumber=${encode(number.trim())}"
    // Any non-object response, including a JSON array, is treated as not found rather than passed
    // on.
    return request(path) as? JSONObject
        ?: throw IllegalStateException("ERP did not return return details.")
}

suspend fun lookupReturnInvoice(
    number: String,
    request: suspend (String) -> Any?
): JSONObject {
    if (number.isBlank()) throw IllegalArgumentException("Enter an invoice number.")
    // Lookup takes two requests: the number resolves to an ID, then the ID fetches details.
    val invoiceId = returnInvoiceId(number, request)
    return request("/api/v1/pos/receipts/${encode(invoiceId)}") as? JSONObject
        ?: throw IllegalStateException("ERP did not return invoice details.")
}

/**
 * Resolves an invoice number to the invoice's ID, which the receipt and return endpoints take.
 */
suspend fun returnInvoiceId(
    number: String,
    request: suspend (String) -> Any?
): String {
    val lookup = request("/api/v1/pos/receipts?invoiceNumber=${encode(number.trim())}") as? JSONObject
    // optString yields the literal "null" for a JSON null value
    val invoiceId = lookup?.optString("invoiceId")
        .takeUnless { it.isNullOrBlank() || it == "null" }
        ?: throw IllegalStateException("ERP did not return an invoice ID. Try finding the invoice again.")
    // The ID is spliced into the detail path, so only a value that parses as a UUID may reach it.
    // This keeps arbitrary ERP text out of the URL.
    if (runCatching { UUID.fromString(invoiceId) }.isFailure) {
        throw IllegalArgumentException("ERP returned an invalid invoice ID.")
    }
    return invoiceId
}

/**
 * The completed sale to return against: the receipt, each line with the quantity still returnable
 * (bought less already returned) where the ERP does not give it.
 */
suspend fun ErpViewModel.returnableSale(invoiceNumber: String): JSONObject =
    lookupReturnInvoice(invoiceNumber) { api(it) }.also { sale ->
        sale.optJSONArray("lines")?.objects()?.filterNot { it.has("returnableQuantity") }?.forEach { line ->
            val bought = line.optString("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO
            val returned = line.optString("returnedQuantity").toBigDecimalOrNull() ?: BigDecimal.ZERO
            line.put("returnableQuantity", bought.subtract(returned).max(BigDecimal.ZERO).stripTrailingZeros().toPlainString())
        }
    }

/** A completed return (credit note) by its return number. */
suspend fun ErpViewModel.returnCredit(returnNumber: String): JSONObject = lookupCompletedReturn(returnNumber) { api(it) }
