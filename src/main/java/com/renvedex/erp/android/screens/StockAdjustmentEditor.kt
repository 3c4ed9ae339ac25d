/*
 * Builds and sends a stock adjustment request for one batch, and keeps a device journal so a
 * request with no answer survives the screen. The journal is keyed by server, store and user; the
 * editor restores any journaled body and batch into its fields and locks them while that body is
 * pending. BatchSearch fills in the batch when the caller gave none, and submit builds the body,
 * journals it, then posts it. Pending state and journal change together: both are set before the
 * call, both are cleared on success or on a 400, 409 or 422 answer, and both are kept after any
 * other failure.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.retailMuted

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/** The device journal of the adjustment request that is waiting for an answer, per server, store and user. */
@Composable
fun rememberAdjustmentJournal(vm: ErpViewModel): CheckoutJournal {
    val context = LocalContext.current
    // A change of server, store or user gives a new journal key, so a pending request is never
    // restored for another user or store. A null identity puts the text "null" into the key.
    return remember(vm.server, vm.identity?.storeId, vm.identity?.userId) {
        CheckoutJournal(context, "stock-adjustment|${vm.server}|${vm.identity?.storeId}|${vm.identity?.userId}")
    }
}

/**
 * Request form for one stock adjustment of an exact batch. A batch given by the caller is fixed;
 * otherwise the batch is searched in the store's batches. A journaled request that got no answer is
 * restored and can only be retried unchanged.
 */
@Composable
fun StockAdjustmentEditor(
    vm: ErpViewModel,
    batch: JSONObject? = null,
    type: String = "",
    onBack: () -> Unit,
    onSubmitted: (JSONObject) -> Unit,
) {
    val journal = rememberAdjustmentJournal(vm)
    val scope = rememberCoroutineScope()
    // Read once for the life of the form; a failed read or a blank journal means there is nothing
    // to restore.
    val saved = remember { runCatching { journal.read() }.getOrDefault("").takeIf { it.isNotBlank() }?.let { JSONObject(it) } }
    // A non-null pending body locks the form and is what submit resends.
    val pending = remember { mutableStateOf(saved?.optJSONObject("body")) }
    val body = pending.value
    // A journaled batch takes priority over the batch given by the caller.
    val batchState = remember { mutableStateOf(saved?.optJSONObject("batch") ?: batch) }
    val typeState = remember { mutableStateOf(body?.optString("type") ?: type) }
    val quantity = remember { mutableStateOf(body?.opt("quantity")?.toString().orEmpty()) }
    // Without a restored body, expiry starts from the expiry of the caller's batch.
    val expiry = remember { mutableStateOf(body?.optString("requestedExpiryDate") ?: batch?.customerText("expiresOn").orEmpty()) }
    val treatment = remember { mutableStateOf(body?.optString("purchaseLedgerTreatment").orEmpty()) }
    val reason = remember { mutableStateOf(body?.optString("reason").orEmpty()) }
    // A restored request keeps its id, so a retry goes out under the same requestId; otherwise a
    // new random id is made once per form.
    val requestId = remember { body?.optString("requestId")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString() }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Quantity is not part of this check; submit shows the IllegalArgumentException that
    // adjustmentBody raises for bad input.
    val ready = remember { derivedStateOf { batchState.value != null && typeState.value.isNotBlank() && reason.value.isNotBlank() } }
    // Fields are editable only when nothing is pending and no call is running.
    val editable = pending.value == null && !busy.value
    CustomerModal(
        title = "Request stock adjustment",
        busy = busy.value,
        close = onBack,
        footer = {
            StockAdjustmentEditorBody(
                error, busy, onBack, requestId, journal, scope, vm, onSubmitted, pending,
                batchState, typeState, quantity, expiry, treatment, reason, ready,
            ).invoke()
        },
    ) {
        if (pending.value != null) Text("This request was sent without a confirmed answer. Retry it unchanged, or keep it pending.", color = retailMuted)
        // Search appears only when the caller gave no batch and nothing is pending; once a batch
        // is picked, the search stays on screen and lets the user pick again.
        if (batch == null && pending.value == null) BatchSearch(vm, batchState)
        batchState.value?.let { picked ->
            CustomerValue("Batch", "${picked.customerText("productName")} · ${picked.customerText("internalBatchCode")}")
            CustomerValue("Available", stockNumber(picked.opt("availableQuantity")))
            CustomerValue("Expiry", picked.customerText("expiresOn").ifBlank { "Not managed" })
        }
        CustomerChoice("Adjustment type", typeState.value, adjustmentTypes, enabled = editable) { typeState.value = it }
        // Expiry corrections ask for a date instead of a quantity; the hidden field keeps its
        // value in state.
        if (typeState.value == "EXPIRY_DATE_CORRECTION") {
            Entry("Corrected expiry (YYYY-MM-DD)", expiry.value, { expiry.value = it }, enabled = editable)
        } else {
            Entry("Quantity", quantity.value, { quantity.value = it }, enabled = editable)
        }
        // The ledger treatment choice appears only for physical increases.
        if (typeState.value == "PHYSICAL_INCREASE") {
            CustomerChoice("Purchase ledger treatment", treatment.value, purchaseTreatments, enabled = editable) { treatment.value = it }
        }
        Entry("Reason", reason.value, { reason.value = it }, enabled = editable, lines = 3)
    }
}

/** Searches the store's batches by product, SKU or batch code; a pick becomes the exact batch. */
@Composable
private fun BatchSearch(vm: ErpViewModel, batch: MutableState<JSONObject?>) {
    val query = remember { mutableStateOf("") }
    val matches = remember { mutableStateOf(emptyList<JSONObject>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Each keystroke restarts this effect and cancels the pending delay, so only input left
    // unchanged for 250 ms sends a request.
    LaunchedEffect(query.value) {
        matches.value = emptyList(); error.value = null
        // Fewer than two characters after trimming clears the list without a request; for example
        // "a" sends nothing, while "ab" does.
        if (query.value.trim().length < 2) return@LaunchedEffect
        delay(250)
        try {
            // Only the first page is asked for, with a size of 20.
            matches.value = vm.api("/api/v1/inventory/stock-batches/page?q=${query.value.trim().encode()}&page=0&size=20").records()
        } catch (t: CancellationException) { throw t } catch (t: Exception) { error.value = t.message }
    }
    Entry("Search batch (product, SKU or batch code)", query.value, { query.value = it })
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    matches.value.forEach { match ->
        OutlinedButton({ batch.value = match; query.value = "" }, Modifier.fillMaxWidth()) {
            Text("${match.customerText("productName")} · ${match.customerText("internalBatchCode")} · ${stockNumber(match.opt("availableQuantity"))} available")
        }
    }
}

/**
 * Sends the adjustment request. The request is journaled before it is sent; a refusal clears it
 * so the form can be corrected, any other failure keeps it pending to be retried with the same
 * request id.
 */
internal fun submit(
    requestId: String,
    journal: CheckoutJournal,
    scope: CoroutineScope,
    error: MutableState<String>,
    pending: MutableState<JSONObject?>,
    batch: MutableState<JSONObject?>,
    type: MutableState<String>,
    quantity: MutableState<String>,
    expiry: MutableState<String>,
    treatment: MutableState<String>,
    reason: MutableState<String>,
    busy: MutableState<Boolean>,
    vm: ErpViewModel,
    onDone: (JSONObject) -> Unit,
) {
    // A pending body is resent exactly as stored; only a new request is built from the fields, and
    // a validation failure shows its message and sends nothing.
    val body = pending.value ?: try {
        adjustmentBody(batch.value, type.value, quantity.value, expiry.value, treatment.value, reason.value, requestId)
    } catch (t: IllegalArgumentException) { error.value = t.message.orEmpty(); return }
    try {
        // The request is journaled before anything is sent; if that save fails, the function
        // returns and nothing goes out.
        journal.save(JSONObject().put("body", body).put("batch", batch.value).toString())
        pending.value = body
    } catch (t: Exception) { error.value = "Cannot safely retain the request: ${t.message}"; return }
    // busy is set before the coroutine starts, so the form locks at once.
    busy.value = true; error.value = ""
    scope.launch {
        try {
            val saved = vm.api(adjustmentApi, "POST", body) as JSONObject
            // The journal and pending state are cleared before onDone runs, so a success cannot be
            // restored later.
            journal.save(""); pending.value = null
            onDone(saved)
        } catch (t: CancellationException) { throw t } catch (t: Exception) {
            // These statuses count as a refusal: journal and pending are cleared so the form can
            // be edited again, and a failure to clear the journal is ignored. Any other failure
            // keeps both, so the next submit resends the same body and requestId.
            if (t is ErpFailure && t.status in listOf(400, 409, 422)) { runCatching { journal.save("") }; pending.value = null }
            error.value = t.message ?: "Could not submit the request."
        } finally { busy.value = false }
    }
}
