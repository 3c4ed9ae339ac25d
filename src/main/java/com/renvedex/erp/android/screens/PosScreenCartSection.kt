/*
 * Wraps PosScreenCartPanel and passes each of its thirty parameters through unchanged under the
 * same name. The MutableState and MutableIntState holders are forwarded as the same objects, so
 * any write the panel makes is seen by whoever owns that state. No state is created or remembered
 * here, so the caller keeps ownership of all of it.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Cart panel of the POS screen, filling its pane with 12dp padding.
@Composable
fun PosScreenCartSection(
    cart: JSONArray,
    browsing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableState<String>,
    clearConfirm: MutableState<Boolean>,
    vm: ErpViewModel,
    cartJson: MutableState<String>,
    pointChallenge: MutableState<String>,
    challengeToVerify: MutableState<String>,
    draftRequest: MutableState<String>,
    checkoutRequest: MutableState<String>,
    quote: MutableState<JSONObject?>,
    selectedCustomerId: String,
    sendWhatsapp: MutableState<Boolean>,
    customer: MutableState<JSONObject?>,
    chooseCustomer: MutableState<Boolean>,
    pointsLoadFailed: MutableState<Boolean>,
    availablePoints: MutableState<String?>,
    pointsRetry: MutableIntState,
    points: MutableState<String>,
    scope: CoroutineScope,
    restored: Result<*>,
    draftId: MutableState<String?>,
    showLoyalty: MutableState<Boolean>,
    otp: MutableState<String>,
    error: MutableState<String?>,
    bootstrap: MutableState<JSONObject?>,
    sessionReady: MutableState<Boolean>,
    showBreakdown: MutableState<Boolean>,
    payment: MutableState<Boolean>,
) {
    // Only modifier and compactTablet are decided here rather than passed in. Every use of this
    // wrapper therefore gets compactTablet false, and a caller that needs true has to call
    // PosScreenCartPanel itself. cart is a plain JSONArray, not a state holder, so the panel sees
    // the array exactly as this composition received it. restored is forwarded as a Result whether
    // it holds a success or a failure.
    PosScreenCartPanel(
        cart = cart, browsing = browsing,
        busy = busy, pending = pending, clearConfirm = clearConfirm, vm = vm,
        cartJson = cartJson, pointChallenge = pointChallenge,
        challengeToVerify = challengeToVerify, draftRequest = draftRequest,
        checkoutRequest = checkoutRequest, quote = quote, selectedCustomerId = selectedCustomerId,
        sendWhatsapp = sendWhatsapp, customer = customer, chooseCustomer = chooseCustomer,
        pointsLoadFailed = pointsLoadFailed, availablePoints = availablePoints,
        pointsRetry = pointsRetry, points = points, scope = scope, restored = restored,
        draftId = draftId, showLoyalty = showLoyalty, otp = otp, error = error,
        bootstrap = bootstrap, sessionReady = sessionReady, showBreakdown = showBreakdown,
        payment = payment,
        modifier = Modifier.fillMaxSize().padding(12.dp), compactTablet = false,
    )
}
