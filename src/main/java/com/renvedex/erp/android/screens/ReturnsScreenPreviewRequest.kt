package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import org.json.JSONObject

/**
 * Sends the return form for the sale's invoice to the preview endpoint and stores the response as
 * the preview.
 */
suspend fun ReturnsScreenPreviewRequest(
    model: ErpViewModel,
    s: JSONObject,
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
    // Busy is set before any work and cleared in finally, so it never stays on after a failure.
    ReturnsScreenSetBusy(busy, true)
    ReturnsScreenSetError(error, null)
    try {
        // A sale without "invoiceId" throws here and is reported as an error.
        val invoiceId = s.getString("invoiceId")
        val path = "/api/v1/pos/invoices/${encode(invoiceId)}/returns/preview"
        val payload = ReturnsScreenPayload(requestId, type, reason, mode, reference, quantities)
        val data = model.api(path, "POST", payload)
        // The cast throws if the response is not a JSON object, and that error shows as well.
        ReturnsScreenSetPreview(preview, data as JSONObject)
    } catch (e: Exception) {
        ReturnsScreenSetError(error, e.message)
    } finally {
        ReturnsScreenSetBusy(busy, false)
    }
}
