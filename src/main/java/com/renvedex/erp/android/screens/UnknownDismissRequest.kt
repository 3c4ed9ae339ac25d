/*
 * Posts a dismissal for one unknown-barcode row, with busy set during the call and cleared in
 * finally. Success calls completed, and the message of any other exception goes into error.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun unknownDismissRequest(
    model: ErpViewModel,
    row: JSONObject,
    completed: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notes: MutableState<String>,
) {
    try {
        busy.value = true
        error.value = null
        // getString throws if the row has no id, and that message ends up in error below.
        val path = "/api/v1/barcodes/unknown/${row.getString("id").encode()}/dismiss"
        // Blank notes are sent as an explicit JSON null.
        val body = JSONObject().put("notes", notes.value.trim().ifBlank { JSONObject.NULL })
        model.api(path, "POST", body)
        completed()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        error.value = exception.message
    } finally {
        busy.value = false
    }
}
