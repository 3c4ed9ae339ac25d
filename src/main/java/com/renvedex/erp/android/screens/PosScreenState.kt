/*
 * Keeps the POS screen's working state in separate MutableState holders that the screen passes in,
 * and changes them only through these functions. The cart is held as a JSON array string in
 * cartJson. Each edit parses it, changes it and writes it back through changeCart, which also
 * drops the quote, the points challenge and both request ids made for the old cart. The open shift
 * fetched by refreshSession sits in bootstrap, and saveDraft and checkoutBody read its sessionId
 * from there. A checkout request waits as a string in pending until completePending posts it, then
 * clears it after success or a definite rejection.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.data.ErpFailure
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// The POS screen's shared state: plain setters and readers the fragments call, cart edits, the
// shift session, held bills and the checkout.

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setClearConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCheckoutFailure(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setQuote(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
internal fun setProducts(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
internal fun setTotalPages(state: MutableState<Int>, value: Int) { state.value = value }
internal fun pageValue(state: MutableState<Int>): Int = state.value
internal fun searchValue(state: MutableState<String>): String = state.value
internal fun categoryValue(state: MutableState<String>): String = state.value
internal fun pointsValue(state: MutableState<String>): String = state.value
internal fun cartJsonValue(state: MutableState<String>): String = state.value

/**
 * Every cart edit ends here. Nothing changes while a checkout is pending; a new cart drops the old
 * quote, the points OTP and the request ids made for the old cart.
 */
internal fun changeCart(
    pending: MutableState<String>, cartJson: MutableState<String>, quote: MutableState<JSONObject?>, pointChallenge: MutableState<String>,
    challengeToVerify: MutableState<String>, draftRequest: MutableState<String>, checkoutRequest: MutableState<String>, next: JSONArray,
) {
    // A non-empty pending holds a checkout request waiting to be sent or retried. The edit is
    // dropped without any error, so the cart keeps matching that request.
    if (pending.value.isNotEmpty()) return
    cartJson.value = next.toString()
    quote.value = null
    // Blank request ids make saveDraft (and, presumably, the checkout) mint fresh ids, so the new
    // cart never reuses an id sent for the old one.
    pointChallenge.value = ""; challengeToVerify.value = ""; draftRequest.value = ""; checkoutRequest.value = ""
}

/** Adds one unit of the batch; the same batch again raises its line's quantity. */
internal fun add(
    focus: FocusManager, cartJson: MutableState<String>, pending: MutableState<String>, quote: MutableState<JSONObject?>, pointChallenge: MutableState<String>,
    challengeToVerify: MutableState<String>, draftRequest: MutableState<String>, checkoutRequest: MutableState<String>, browsing: MutableState<Boolean>,
    product: JSONObject, batch: JSONObject,
) {
    // Drops focus from whichever field holds it before the cart changes.
    focus.clearFocus()
    // This works on a fresh copy parsed from the string, so the shared state changes only when
    // changeCart writes it back.
    val next = JSONArray(cartJson.value)
    // Lines are matched by batch id, not SKU, so two batches of one SKU stay two separate lines.
    val line = next.objects().firstOrNull { it.customerText("batchId") == batch.customerText("id") }
    // For example, "2" becomes "3" and "2.50" becomes "3.5". Here 10 would be 1E+1 after stripping
    // zeros, but toPlainString writes it as "10". A missing or non-numeric quantity counts as 0
    // and becomes "1".
    if (line != null) line.put("quantity", ((line.customerText("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO) + BigDecimal.ONE).stripTrailingZeros().toPlainString())
    else next.put(JSONObject().put("skuId", product.customerText("skuId")).put("batchId", batch.customerText("id")).put("name", product.customerText("name"))
        .put("variant", product.customerText("variant")).put("batch", batch.customerText("batchNumber")).put("imageUrl", product.customerText("imageUrl"))
        .put("quantity", "1").put("mrp", batch.opt("mrp")).put("rate", batch.opt("rate")))
    changeCart(pending, cartJson, quote, pointChallenge, challengeToVerify, draftRequest, checkoutRequest, next)
}

/** Reads the signed-in cashier's open shift at this store; with none, the shift screen shows. */
internal suspend fun refreshSession(vm: ErpViewModel, bootstrap: MutableState<JSONObject?>, sessionReady: MutableState<Boolean>) {
    // A response that is not an object, or one whose sessionId is blank, counts as no open shift.
    val open = (vm.api("/api/v1/pos/sessions/current") as? JSONObject)?.takeIf { it.customerText("sessionId").isNotBlank() }
    bootstrap.value = open
    sessionReady.value = open != null
}

/** Saves the cart as a held bill, or updates the one already saved, and keeps its id. */
internal suspend fun saveDraft(
    restored: Any?, vm: ErpViewModel, bootstrap: MutableState<JSONObject?>, sessionReady: MutableState<Boolean>, draftRequest: MutableState<String>,
    customer: MutableState<JSONObject?>, points: MutableState<String>, cart: JSONArray, draftId: MutableState<String?>,
) {
    (restored as? Result<*>)?.exceptionOrNull()?.let { throw IllegalStateException("The pending checkout could not be read: ${it.message}") }
    // The session is fetched only when it isn't already marked ready.
    if (!sessionReady.value) refreshSession(vm, bootstrap, sessionReady)
    // Without a sessionId, the call throws before any draft request is sent.
    val session = bootstrap.value?.customerText("sessionId").orEmpty().ifBlank { throw IllegalStateException("No active shift. Reopen POS to refresh its status.") }
    // The id is kept across repeated saves of the same cart, until changeCart clears it.
    if (draftRequest.value.isBlank()) draftRequest.value = UUID.randomUUID().toString()
    val body = JSONObject().put("requestId", draftRequest.value).put("sessionId", session).put("lines", cart)
        .put("customerId", customer.value?.customerText("id")?.ifBlank { null } ?: JSONObject.NULL)
        .put("redeemedPoints", points.value.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    // Sending the known draftId makes the server update that held bill; without it, a new one is
    // made.
    draftId.value?.let { body.put("draftId", it) }
    // If the response lacks draftId, getString throws and the stored draftId stays as it was.
    draftId.value = (vm.api("/api/v1/touch-pos/drafts", "POST", body) as JSONObject).getString("draftId")
}

/**
 * Sends the pending checkout request. A definite rejection ends it so the bill can be changed;
 * any other failure keeps it, journaled, to be retried as it is.
 */
internal suspend fun completePending(
    vm: ErpViewModel, journal: CheckoutJournal, cart: JSONArray, pending: MutableState<String>, checkoutRequest: MutableState<String>,
    payment: MutableState<Boolean>, pointChallenge: MutableState<String>, challengeToVerify: MutableState<String>, otp: MutableState<String>,
    showLoyalty: MutableState<Boolean>, receipt: MutableState<JSONObject?>, cartJson: MutableState<String>, quote: MutableState<JSONObject?>,
    draftId: MutableState<String?>, customer: MutableState<JSONObject?>, points: MutableState<String>, draftRequest: MutableState<String>,
) {
    // With nothing pending, this throws before any request is made.
    val request = JSONObject(pending.value.ifBlank { throw IllegalStateException("No checkout is pending.") })
    val completed = try {
        vm.api("/api/v1/pos/checkout", "POST", request) as JSONObject
    } catch (e: ErpFailure) {
        // Only a definite rejection clears the journal and the request. Any other ErpFailure
        // leaves both in place, so a retry resends the same body with the same requestId.
        if (checkoutDefinitelyRejected(e)) {
            journal.save(""); pending.value = ""; checkoutRequest.value = ""
            // When the OTP must be renewed, the challenge and the typed code are cleared so a new
            // one has to be requested.
            if (checkoutOtpMustBeRenewed(e)) { pointChallenge.value = ""; challengeToVerify.value = ""; otp.value = "" }
        }
        // The failure is always rethrown, even after cleanup, so the caller reports it.
        throw e
    }
    journal.save(""); pending.value = ""; checkoutRequest.value = ""
    // This is worked out before customer is cleared below, so it still sees the customer of the
    // finished bill.
    showLoyalty.value = customer.value != null && cart.length() > 0
    receipt.value = completed
    payment.value = false
    // After a successful sale, the cart, quote, held-bill link, customer, points and draft id all
    // reset for the next bill.
    cartJson.value = "[]"; quote.value = null; draftId.value = null; customer.value = null; points.value = ""; draftRequest.value = ""
    pointChallenge.value = ""; challengeToVerify.value = ""; otp.value = ""
}

/** The checkout request the payment sheet's choices make, with one request id per bill. */
internal fun checkoutBody(
    requestId: String, bootstrap: JSONObject?, cart: JSONArray, quote: JSONObject, customerId: String, points: String, pointChallenge: String, draftId: String?,
    mode: String, amount: String, reference: String, split: Boolean, portions: JSONObject, send: Boolean, retain: Boolean,
): JSONObject {
    // The cases are tried in order: a zero-payable quote wins even when split is chosen.
    val tenders = when {
        noMonetaryPaymentDue(quote) -> zeroPayableTenders(rewardOnlySettlement(quote, customerId, points))
        // Each split portion with a positive amount becomes one tender, and all of them share one
        // reference. For example, {"cash":"200","card":"0"} yields a single cash tender of 200.
        // Zero, negative and unparsable portions are skipped.
        split -> JSONArray().apply { portions.keys().forEach { tenderMode -> portions.optString(tenderMode).toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.let { put(JSONObject().put("mode", tenderMode).put("amount", it).put("reference", reference)) } } }
        else -> JSONArray().put(JSONObject().put("mode", mode).put("amount", amount.toBigDecimalOrNull() ?: BigDecimal.ZERO).put("reference", reference))
    }
    // The unit price is the line's mrp when present, else its rate. A quantity that isn't numeric
    // goes out as 0.
    val lines = JSONArray(cart.objects().map { line -> JSONObject().put("skuId", line.customerText("skuId")).put("batchId", line.customerText("batchId"))
        .put("quantity", line.customerText("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO).put("unitPrice", line.opt("mrp") ?: line.opt("rate")) })
    // Blank ids become null, and org.json omits a key put with a null value. So a missing
    // customer, draft, challenge or bootstrap leaves those fields out of the body.
    return JSONObject().put("requestId", requestId).put("sessionId", bootstrap?.customerText("sessionId")).put("terminalCode", bootstrap?.customerText("terminalCode"))
        .put("customerId", customerId.ifBlank { null }).put("draftId", draftId).put("redeemedPoints", points.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        .put("pointChallengeId", pointChallenge.ifBlank { null }).put("lines", lines).put("tenders", tenders).put("sendWhatsapp", send).put("retainChangeAsAdvance", retain)
}

/** The POS button labels. */
internal object PosScreenLabels {
    val clearCart: @Composable RowScope.() -> Unit = { Text("Clear cart") }
    val keepItems: @Composable RowScope.() -> Unit = { Text("Keep items") }
}

@Composable
internal fun PaymentChipLabel(method: String) = Text(human(method))

@Composable
internal fun ButtonText(text: String, busy: Boolean) {
    // While busy, the spinner is drawn before the label and the label stays visible.
    if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    Text(text)
}
