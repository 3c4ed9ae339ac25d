/*
 * Wraps saveDraft with the busy flag and a status message. Busy is raised for the whole call and
 * cleared in every outcome, and the error state ends up holding either a success note or the
 * failure's message.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun saveCartAsDraft(
    restored: Any?,
    vm: ErpViewModel,
    sessionReady: MutableState<Boolean>,
    bootstrap: MutableState<JSONObject?>,
    draftRequest: MutableState<String>,
    customer: MutableState<JSONObject?>,
    points: MutableState<String>,
    draftId: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    cart: JSONArray
) {
    var busyValue by busy

    var errorValue by error

    busyValue = true
    try {
        saveDraft(
            restored = restored,
            vm = vm,
            sessionReady = sessionReady,
            bootstrap = bootstrap,
            draftRequest = draftRequest,
            customer = customer,
            points = points,
            cart = cart,
            draftId = draftId
        )
        // On success the confirmation also goes into the error state, so that one state holds both
        // the confirmation and the failure text.
        errorValue = "Bill saved as draft."
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported, so a cancelled coroutine stops instead of
        // showing its message as an error.
        throw e
    } catch (e: Exception) {
        errorValue = e.message
    } finally {
        // This runs after success, failure and cancellation alike, so busy is false again once
        // this returns or throws.
        busyValue = false
    }
}
