/*
 * Shows an error notice and a save button that creates or updates one SKU of a product, running
 * the request in the caller's coroutine scope. All state it reads and writes is Compose state
 * owned by the caller. A click sets busy and clears error before launching saveSku. saveSku puts
 * any failure message into error and clears busy whatever the outcome. While busy is true the
 * button is disabled, so a second save cannot start during a request.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ProductSkuDialogContent(
    private val scope: CoroutineScope,
    private val productId: String,
    private val sku: JSONObject?,
    private val saved: (JSONObject) -> Unit,
    private val vm: ErpViewModel,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val values: SnapshotStateMap<String, String>,
    private val batch: MutableState<Boolean>,
    private val expiry: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            ErrorNotice(error.value)
            // Busy and error change synchronously on click, before the coroutine starts, so the
            // next recomposition disables the button even before the request begins.
            ErpButton(onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    saveSku(
                        values,
                        productId,
                        sku,
                        saved,
                        vm,
                        batch,
                        expiry,
                        error,
                        busy
                    )
                }
            }, enabled = !busy.value) { saveSkuLabel() }
        }
    }
}

@Composable
private fun saveSkuLabel() = Text("Save SKU")

// A new SKU is added under its product; an existing one is replaced at its own path. Either answers
// with the stored SKU.
private suspend fun saveSku(
    values: SnapshotStateMap<String, String>,
    productId: String,
    sku: JSONObject?,
    saved: (JSONObject) -> Unit,
    vm: ErpViewModel,
    batch: MutableState<Boolean>,
    expiry: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The body is built inside the try, so a failure in skuBody is reported through error like
        // a failed request.
        val body = skuBody(values, batch.value, expiry.value)
        val path = "/api/v1/inventory/products/${encode(productId)}/skus"
        // A null sku means POST to the product's skus path; otherwise PUT to that path plus the
        // sku's encoded id. saved runs only if vm.json returns without throwing.
        saved(vm.json(if (sku == null) path else "$path/${encode(sku.getString("id"))}", if (sku == null) "POST" else "PUT", body))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The exception's message, which may be null, becomes the text passed to ErrorNotice.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
