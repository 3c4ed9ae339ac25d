package com.renvedex.erp.android.screens

import java.util.UUID

import org.json.JSONObject

suspend fun lookupCompletedReturn(
    number: String,
    request: suspend (String) -> Any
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
    request: suspend (String) -> Any
): JSONObject {
    if (number.isBlank()) throw IllegalArgumentException("Enter an invoice number.")
    // Lookup takes two requests: the number resolves to an ID, then the ID fetches details.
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
    return request("/api/v1/pos/receipts/${encode(invoiceId)}") as? JSONObject
        ?: throw IllegalStateException("ERP did not return invoice details.")
}
