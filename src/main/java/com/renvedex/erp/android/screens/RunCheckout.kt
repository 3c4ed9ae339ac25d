/*
 * Runs completePending with the journal, cart and screen state passed straight through to it. busy
 * is set on entry and cleared on exit. Any exception other than cancellation is reported twice: as
 * a checkoutFailure text and as error.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// Completes the pending checkout while the screen is marked busy.
suspend fun runCheckout(
    busy: MutableState<Boolean>,
    vm: ErpViewModel,
    journal: CheckoutJournal,
    cart: JSONArray,
    pending: MutableState<String>,
    checkoutRequest: MutableState<String>,
    payment: MutableState<Boolean>,
    pointChallenge: MutableState<String>,
    challengeToVerify: MutableState<String>,
    otp: MutableState<String>,
    showLoyalty: MutableState<Boolean>,
    receipt: MutableState<JSONObject?>,
    cartJson: MutableState<String>,
    quote: MutableState<JSONObject?>,
    draftId: MutableState<String?>,
    customer: MutableState<JSONObject?>,
    points: MutableState<String>,
    draftRequest: MutableState<String>,
    checkoutFailure: MutableState<String?>,
    error: MutableState<String?>,
) {
    // busy is set before the try, so it stays true for the whole call.
    setBusy(busy, true)
    try {
        completePending(
            vm, journal, cart, pending, checkoutRequest, payment, pointChallenge,
            challengeToVerify, otp, showLoyalty, receipt, cartJson, quote,
            draftId, customer, points, draftRequest
        )
    } catch (e: CancellationException) {
        // Cancellation propagates without being reported as a checkout failure.
        throw e
    } catch (e: Exception) {
        // The failure text comes from checkoutFailureMessage, while error keeps the raw e.message,
        // which may be null.
        setCheckoutFailure(checkoutFailure, checkoutFailureMessage(e))
        setError(error, e.message)
    } finally {
        // This runs on success, failure and cancellation alike, so busy always ends false.
        setBusy(busy, false)
    }
}
