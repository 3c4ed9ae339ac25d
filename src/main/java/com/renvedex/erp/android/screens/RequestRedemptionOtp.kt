/*
 * Starts a point-redemption challenge for the current draft. The returned challengeId is stored in
 * challengeToVerify, where verifyRedemptionOtp reads it. busy stays true for the whole call. Any
 * exception is caught and its message is stored in error, so callers never see the exception.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

suspend fun requestRedemptionOtp(
    model: ErpViewModel,
    busy: MutableState<Boolean>,
    quote: MutableState<JSONObject?>,
    points: MutableState<String>,
    pending: MutableState<String>,
    restored: Any?,
    bootstrap: MutableState<JSONObject?>,
    sessionReady: MutableState<Boolean>,
    draftRequest: MutableState<String>,
    customer: MutableState<JSONObject?>,
    cart: JSONArray,
    draftId: MutableState<String?>,
    challengeToVerify: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // Only allowed when the quote permits redemption and no checkout is pending
        if (!canRequestRedemptionOtp(quote.value, points.value) || pending.value.isNotEmpty())
            throw IllegalStateException("Check failed.")
        // saveDraft runs before the request is built, because the request reads draftId.value.
        saveDraft(restored, model, bootstrap, sessionReady, draftRequest, customer, points, cart, draftId)
        val pointsRequest = JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("draftId", draftId.value)
            .put("redeemedPoints", BigDecimal(points.value))
        // If the response is not a JSONObject, the cast throws, and the catch handles it like any
        // other failure.
        val response = model.api("/api/v1/whatsapp/point-redemption/challenges", "POST", pointsRequest) as JSONObject
        challengeToVerify.value = response.getString("challengeId")
        // Clears any earlier error once a challenge has been obtained.
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
