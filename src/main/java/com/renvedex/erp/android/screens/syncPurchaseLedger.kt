/*
 * Asks the server to sync the purchase ledger. It then shows the returned message or a default
 * notice and bumps the refresh counter. Failures go to the error state, and busy is cleared on
 * every exit.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun syncPurchaseLedger(
    vm: ErpViewModel,
    syncNotice: MutableState<String?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = vm.api("/api/v1/purchase-ledger/sync", "POST") as JSONObject
        // A blank message falls back to "GRNs synced.".
        syncNotice.value = customerText(result, "message").takeIf { text -> text.isNotBlank() } ?: "GRNs synced."
        refresh.intValue = refresh.intValue + 1
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message
    } finally {
        busy.value = false
    }
}
