/*
 * Posts the entered barcode value and its source to the unknown-barcode endpoint, and calls
 * completed only if that request returns without throwing.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException

internal suspend fun ErpViewModel.submitUnknownBarcode(
    completed: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    value: MutableState<String>,
    source: MutableState<String>
) {
    try {
        busy.value = true
        error.value = null
        api(
            "/api/v1/barcodes/unknown",
            "POST",
            unknownBarcodeBody(value.value, source.value)
        )
        completed()
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Exception) {
        error.value = throwable.message
    } finally {
        // busy is reset on every path, including cancellation.
        busy.value = false
    }
}
