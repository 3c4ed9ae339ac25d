/*
 * Runs a return lookup for a Compose screen: it clears the old result and error, stores the found
 * return or the error message, and holds the busy flag during the call.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun returnSearchLookup(
    busy: MutableState<Boolean>,
    returnError: MutableState<String?>,
    foundReturn: MutableState<JSONObject?>,
    returnNumber: MutableState<String>,
    vm: ErpViewModel,
) {
    busy.value = true
    returnError.value = null
    foundReturn.value = null
    try {
        val number = returnNumber.value
        foundReturn.value = lookupCompletedReturn(number) { vm.api(it) }
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of showing an error.
        throw ce
    } catch (e: Exception) {
        returnError.value = e.message
    } finally {
        // Runs on every outcome, cancellation included, so busy is always reset.
        busy.value = false
    }
}
