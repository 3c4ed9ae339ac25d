/*
 * Creates or updates a supplier through vm.api and passes the JSON response to done. Any failure
 * goes into error, and busy is cleared in every case.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun saveSupplier(
    done: (JSONObject) -> Unit,
    vm: ErpViewModel,
    supplier: JSONObject?,
    body: JSONObject,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null supplier gives an empty suffix, which means create. Otherwise the suffix is a
        // slash followed by the id after it passes through encode.
        val suffix = supplier?.let { "/${encode(it.getString("id"))}" }.orEmpty()
        done(vm.api(
            "/api/v1/inventory/suppliers$suffix",
            if (supplier == null) "POST" else "PUT",
            body,
        ) as JSONObject)
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so it is never shown to the user as a save error.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "Unable to save supplier."
    } finally {
        busy.value = false
    }
}
