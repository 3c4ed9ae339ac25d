/*
 * Fetches a receipt from the given path into shared Compose state and titles it by which
 * identifier is non-blank; busy brackets the request and errorMessage holds any failure text.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Loads a receipt detail and titles it by the kind of document it belongs to. */
internal suspend fun loadReceiptDetail(
    vm: ErpViewModel,
    detailPath: String,
    receiptId: String,
    returnId: String,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    receipt: MutableState<JSONObject?>,
    receiptTitle: MutableState<String>,
) {
    busy.value = true
    errorMessage.value = null
    try {
        val detail = vm.api(detailPath) as JSONObject
        receipt.value = detail
        receiptTitle.value =
            when {
                // receiptId is checked before returnId, so with both set the title is Account
                // receipt; with neither set it is Invoice.
                receiptId.isNotBlank() -> "Account receipt"
                returnId.isNotBlank() -> "Return receipt"
                else -> "Invoice"
            }
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than shown as an error.
        throw error
    } catch (error: Exception) {
        errorMessage.value = error.message
    } finally {
        busy.value = false
    }
}
