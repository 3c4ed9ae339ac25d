/*
 * Asks the server to preview a return for a sale and keeps the reply in Compose state.
 * ReturnsScreenPreviewRequest sets busy, clears the error, and posts a payload built from the form
 * states to the invoice's preview path. It then stores either the JSON reply or the failure
 * message, and clears busy on every path. previewReturn sends the same post without any UI state,
 * first turning an invoice number into an id.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun ReturnsScreenPreviewRequest(
    model: ErpViewModel,
    sale: JSONObject,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    requestId: MutableState<String>,
    type: MutableState<String>,
    reason: MutableState<String>,
    mode: MutableState<String>,
    reference: MutableState<String>,
    quantities: MutableState<JSONObject>,
    preview: MutableState<JSONObject?>
) {
    ReturnsScreenSetBusy(busy, true)
    ReturnsScreenSetError(error, null)
    try {
        // If invoiceId is missing, this throws before any request is sent, and the failure becomes
        // the shown error.
        val invoiceId = sale.getString("invoiceId")
        val path = "/api/v1/pos/invoices/${encode(invoiceId)}/returns/preview"
        val payload = ReturnsScreenPayload(requestId, type, reason, mode, reference, quantities)
        val data = model.api(path, "POST", payload)
        // A reply that is not a JSON object fails this cast and is reported like any other error.
        // Preview is written only on success, so a failed request leaves the earlier preview in
        // place.
        ReturnsScreenSetPreview(preview, data as JSONObject)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops instead of showing the cancel as
        // an error message. The finally block still clears busy.
        throw e
    } catch (e: Exception) {
        ReturnsScreenSetError(error, e.message)
    } finally {
        ReturnsScreenSetBusy(busy, false)
    }
}

/**
 * Previews a return of the sale with this invoice number at the invoice's preview endpoint.
 */
suspend fun ErpViewModel.previewReturn(invoiceNumber: String, payload: JSONObject): JSONObject {
    // The id comes from returnInvoiceId, which is given a lambda that calls api with a path alone.
    val invoiceId = returnInvoiceId(invoiceNumber) { api(it) }
    return api("/api/v1/pos/invoices/${encode(invoiceId)}/returns/preview", "POST", payload) as JSONObject
}

internal fun ReturnsScreenSetBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun ReturnsScreenSetError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun ReturnsScreenSetPreview(preview: MutableState<JSONObject?>, value: JSONObject?) { preview.value = value }

internal fun ReturnsScreenPayload(
    requestId: MutableState<String>,
    type: MutableState<String>,
    reason: MutableState<String>,
    mode: MutableState<String>,
    reference: MutableState<String>,
    quantities: MutableState<JSONObject>
): JSONObject = payload(requestId, type, reason, mode, reference, quantities)
