/*
 * Marks one product image as primary with a POST, then increments the shared refresh counter so
 * image views reload; errors go to the error state, and finally clears busy.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun setImagePrimary(
    vm: ErpViewModel,
    image: JSONObject,
    imageRefresh: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        vm.api("/api/v1/inventory/images/${encode(image.getString("id"))}/primary", method = "POST")
        imageRefresh.intValue = imageRefresh.intValue + 1
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
