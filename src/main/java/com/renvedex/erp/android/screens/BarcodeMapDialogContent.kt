/*
 * Renders the footer row of a barcode mapping dialog, with a cancel action and a submit button
 * that are both disabled while busyState is true. On submit, a coroutine builds a request body
 * from the shared form states. If there is no unknown scan, it creates a new mapping; otherwise it
 * resolves that scan with the same body. completed runs after success, any failure message goes
 * into errorState, and busy is always cleared at the end.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The caller owns every state and callback passed in; unknown decides which endpoint is used and
 * which label the button shows.
 */
internal class BarcodeMapDialogContent(
    private val vm: ErpViewModel,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val close: () -> Unit,
    private val completed: () -> Unit,
    private val unknown: JSONObject?,
    private val skuState: MutableState<JSONObject?>,
    private val batchIdState: MutableState<String>,
    private val valueState: MutableState<String>,
    private val formatState: MutableState<String>,
    private val quantityState: MutableState<String>,
    private val primaryState: MutableState<Boolean>,
    private val notesState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Cancel is locked during a request so the dialog cannot close while a call is still
            // running.
            BarcodeFooterCancel(close, enabled = !busyState.value)
            Spacer(Modifier.width(8.dp))
            ErpButton(onClick = {
                scope.launch {
                    // CancellationException is rethrown so cancelling the scope stops the
                    // coroutine instead of showing an error message.
                    try {
                        // If no SKU is selected, orEmpty sends an empty skuId. The body is built
                        // before busy is set, so an exception here is reported like a failed
                        // request.
                        val body = barcodeMappingBody(skuState.value?.customerText("skuId").orEmpty(), batchIdState.value, valueState.value, formatState.value, quantityState.value, primaryState.value)
                        busyState.value = true; errorState.value = null
                        // For a resolve, notes are trimmed and sent only when they are not blank,
                        // so a value of "  " adds no notes field.
                        if (unknown == null) vm.api("/api/v1/barcodes/mappings", "POST", body)
                        // Resolving an unknown scan keeps its own barcode value, so it is not sent again
                        else vm.api("/api/v1/barcodes/unknown/${unknown.getString("id").encode()}/resolve", "POST", body.apply { remove("barcodeValue"); if (notesState.value.trim().isNotBlank()) put("notes", notesState.value.trim()) })
                        // This is reached only when the api call returned without throwing.
                        completed()
                    } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { errorState.value = exception.message } finally { busyState.value = false }
                }
            }, enabled = !busyState.value) { Text(if (unknown == null) "Save mapping" else "Resolve and map") }
        }
    }
}
