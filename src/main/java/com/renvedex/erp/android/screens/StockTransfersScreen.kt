/*
 * Runs the stock transfer queue screen. It loads the caller's profile, the transfer list and, for
 * holders of the create permission, the draft options, then lets the user submit a draft or
 * dispatch, receive or reject a listed transfer. All screen state is remembered Compose state in
 * StockTransferContent and is passed by reference to the item builders, createDraft and act, which
 * write their results back into it. createDraft and act both end by bumping the reload counter,
 * which reruns the one LaunchedEffect that refetches everything. A journal records each draft
 * before it is posted, so a submission with an unknown outcome blocks new drafts until it is
 * marked reviewed.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun StockTransfersScreen(vm: ErpViewModel, back: () -> Unit) {
    // Keying on server, store and user throws away every remembered value, the journal included,
    // whenever any of the three changes, so state from one store or account does not carry over to
    // another.
    key(vm.server, vm.identity?.storeId, vm.identity?.userId) { StockTransferContent(vm, back) }
}

@Composable
private fun StockTransferContent(vm: ErpViewModel, back: () -> Unit) {
    val caps = vm.identity?.permissions.orEmpty()
    val canCreate = caps.contains("STOCK_TRANSFER_CREATE")
    val context = LocalContext.current
    // The journal key joins the same three values as the key above, so each server, store and user
    // pair keeps its own pending submission.
    val journal = remember { CheckoutJournal(context, "stock-transfer|${vm.server}|${vm.identity?.storeId}|${vm.identity?.userId}") }
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val options = remember { mutableStateOf<JSONObject?>(null) }
    val storeCode = remember { mutableStateOf("") }
    val destination = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf(emptyList<TransferSelection>()) }
    val rejectReason = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val listLoaded = remember { mutableStateOf(false) }
    val optionsError = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val unresolved = remember { mutableStateOf<String?>(null) }
    val journalReady = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val pendingDecision = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    val decisionError = remember { mutableStateOf<String?>(null) }
    val resolveUnknown = remember { mutableStateOf(false) }
    val openInventory = remember { mutableStateOf(false) }
    // Reruns on each increment of reload. The steps run in order: the journal, then the profile
    // and list, then the options. loading stays true until all of them are done.
    LaunchedEffect(reload.intValue) {
        loading.value = true; listLoaded.value = false; error.value = null; optionsError.value = null
        try {
            // A blank journal read means nothing is pending, so ifBlank turns it into null. A read
            // failure leaves journalReady false, and that alone keeps createReady false.
            unresolved.value = journal.read().ifBlank { null }
            journalReady.value = true
        } catch (t: Exception) {
            journalReady.value = false
            error.value = "Could not restore transfer submission status: ${t.message}"
        }
        try {
            val profile = vm.api("/api/v1/auth/me") as JSONObject
            val profileStore = profile.customerText("storeId")
            // The server profile must still name the store held in the local identity. A mismatch
            // throws, the generic catch below turns it into the error text, and listLoaded stays
            // false, so no decisions can be made.
            if (profileStore != vm.identity?.storeId) {
                throw IllegalArgumentException("Active store changed. Reopen Stock Transfers.")
            }
            storeCode.value = profile.customerText("storeCode")
            rows.value = vm.api("/api/v1/inventory/stock-transfers").records()
            listLoaded.value = true
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            error.value = t.message ?: "Could not load transfers."
        }
        if (canCreate) {
            try {
                val loadedOptions = vm.api("/api/v1/inventory/stock-transfers/options") as JSONObject
                options.value = loadedOptions
                // Each selected batch takes the freshly loaded object with the same id, so its
                // available figure is current. The user's chosen quantity is kept because only the
                // batch field is copied.
                val latestBatches = loadedOptions.optJSONArray("batches")?.objects().orEmpty()
                // Batches no longer offered are kept in the selection with nothing available.
                selected.value = selected.value.map { selection ->
                    selection.copy(batch = latestBatches.firstOrNull { it.customerText("id") == selection.batch.customerText("id") }
                        ?: JSONObject(selection.batch.toString()).put("available", "0"))
                }
            }
            catch (t: CancellationException) { throw t }
            catch (t: Exception) {
                // Clearing options on failure keeps createReady false, so no draft goes out
                // against stale destinations or batches.
                options.value = null
                optionsError.value = t.message ?: "Could not load transfer options."
            }
        }
        loading.value = false
    }
    // Drafting needs a loaded list, no load or request in flight, a readable journal, no
    // unconfirmed submission and loaded options. If any one of these fails, the draft panel stays
    // disabled.
    val createReady = listLoaded.value && !loading.value && !busy.value && journalReady.value && unresolved.value == null && options.value != null
    // The remember calls above run before this early return, so the transfer state survives while
    // the inventory screen is shown, and its close callback returns here.
    if (openInventory.value) { InventoryScreen(vm) { openInventory.value = false }; return }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // Back is disabled during a request, and refresh is also disabled during a load, so a
        // running action cannot be abandoned or raced by a reload.
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = back, enabled = !busy.value) { Icon(Icons.AutoMirrored.Default.ArrowBack, "Back") }; Text("Stock Transfers", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge); IconButton(onClick = { reload.intValue++ }, enabled = !busy.value && !loading.value) { Icon(Icons.Default.Refresh, "Refresh") } }
        LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { with(StockTransferStatusItem(caps, openInventory, busy, error, notice, loading)) { invoke() } }
            if (canCreate) item { with(StockTransferPanelItem(createReady, vm, journal, scope, optionsError, options, destination, selected, note, error, unresolved, busy, notice, reload)) { invoke() } }
            if (unresolved.value != null) item { UnresolvedNotice(unresolved, resolveUnknown, listLoaded, loading, busy) }
            item { TransferListHeader(listLoaded, rows) }
            // Rows are keyed by transfer id, so each item keeps its identity across reloads even
            // when the queue reorders.
            items(rows.value.size, key = { rows.value[it].getString("id") }) { index -> StockTransferItemContent(rows.value, caps, storeCode, rejectReason, decisionError, pendingDecision, listLoaded, busy, loading).invoke(this, index) }
        }
    }
    // A pending decision pairs a row with its action. Dismissing is ignored while busy, because
    // act closes the dialog itself when its request finishes. The rejection reason is capped at
    // 500 characters.
    pendingDecision.value?.let { (row, action) ->
        AlertDialog(onDismissRequest = { if (!busy.value) pendingDecision.value = null }, title = { Text("${action.replaceFirstChar { it.uppercase() }} transfer?") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(row.customerText("transferNumber")); Text("${row.customerText("sourceName")} → ${row.customerText("destinationName")}"); Text(when(action) { "dispatch" -> "This removes the transfer quantities from source stock."; "receive" -> "Confirm the goods have arrived. This adds the transfer quantities to destination stock."; else -> "Reject this draft without moving stock." }); if (action == "reject") Entry("Rejection reason", rejectReason.value, { rejectReason.value = it.take(500) }, enabled = !busy.value); ErrorNotice(decisionError.value) } },
            confirmButton = { StockTransferActionButton(caps, scope, vm, row, action, busy, loading, listLoaded, storeCode, decisionError, rejectReason, notice, pendingDecision, reload).invoke() },
            dismissButton = { TextButton(onClick = { pendingDecision.value = null }, enabled = !busy.value) { Text("Close") } })
    }
    // Saving a blank entry clears the block, because the effect reads blank as nothing pending. If
    // the save fails, the error is shown and unresolved stays set. No reload is triggered here.
    if (resolveUnknown.value) AlertDialog(onDismissRequest = { resolveUnknown.value = false }, title = { Text("Mark draft result reviewed?") }, text = { Text("Only confirm that the transfer queue now has no transfer from this unconfirmed submission.") }, confirmButton = { TextButton(onClick = { try { journal.save(""); unresolved.value = null; resolveUnknown.value = false } catch (t: Exception) { error.value = t.message; resolveUnknown.value = false } }) { Text("Mark reviewed") } }, dismissButton = { TextButton(onClick = { resolveUnknown.value = false }) { Text("Keep blocked") } })
}

/**
 * Validates the chosen destination, builds the body, journals the payload, then posts the draft on
 * the given scope. It returns early without side effects when drafting is not ready.
 */
internal fun createDraft(createReady: Boolean, vm: ErpViewModel, journal: CheckoutJournal, scope: CoroutineScope, options: JSONObject?, destination: String, selected: MutableState<List<TransferSelection>>, note: MutableState<String>, error: MutableState<String?>, unresolved: MutableState<String?>, busy: MutableState<Boolean>, notice: MutableState<String?>, reload: MutableIntState) {
    if (!createReady) return
    val destinations = options?.optJSONArray("destinations")?.objects().orEmpty()
    // The destination must be one of the offered ids. Any exception from this check or from
    // building the body becomes the error text, and nothing is journaled or sent.
    val body = try { val destinationOffered = destinations.any { it.customerText("id") == destination }; if (!destinationOffered) throw IllegalArgumentException("Select an available destination store."); multiTransferDraftBody(destination, vm.identity?.storeId.orEmpty(), selected.value, note.value) } catch (t: Exception) { error.value = t.message; return }
    // The submission is journaled before sending so an unconfirmed result blocks further drafts.
    try { val payload = JSONObject().put("body", body).put("selected", JSONArray(selected.value.map { JSONObject().put("batch", it.batch).put("quantity", it.quantity) })).put("destination", destinations.first { it.customerText("id") == destination }.customerText("name")).put("submittedAt", Instant.now().toString()).toString(); journal.save(payload); unresolved.value = payload }
    catch (t: Exception) { error.value = "Cannot safely retain submission status: ${t.message}"; return }
    // busy is set only after the journal save succeeds, so a failed save never leaves the screen
    // locked.
    busy.value = true; error.value = null; notice.value = null
    // A success clears the journal, the selection and the note. A failure with one of the listed
    // statuses is treated as a definite refusal: a 409, for example, clears the journal and shows
    // only its message. Any other failure, such as a 503 or a network error, keeps the entry and
    // warns that the result is unconfirmed. The finally block always reloads.
    scope.launch { try { val result = vm.api("/api/v1/inventory/stock-transfers", "POST", body) as JSONObject; journal.save(""); unresolved.value = null; notice.value = "${result.customerText("transferNumber")} draft created. Stock moves only after dispatch."; selected.value = emptyList(); note.value = "" } catch (t: CancellationException) { throw t } catch (t: Exception) { if (t is ErpFailure && t.status in listOf(400, 401, 403, 404, 409, 422)) try { journal.save(""); unresolved.value = null } catch (ignored: Exception) {}; notice.value = if (unresolved.value != null) "Draft result is unconfirmed. Review the transfer queue before creating another draft. ${t.message}" else t.message } finally { busy.value = false; reload.intValue++ } }
}

/**
 * Posts a dispatch, receive or reject for one row after checking again, at confirm time, that the
 * action is allowed.
 */
internal fun act(caps: Set<String>, scope: CoroutineScope, busy: MutableState<Boolean>, loading: MutableState<Boolean>, listLoaded: MutableState<Boolean>, storeCode: MutableState<String>, decisionError: MutableState<String?>, rejectReason: MutableState<String>, vm: ErpViewModel, notice: MutableState<String?>, pendingDecision: MutableState<Pair<JSONObject, String>?>, reload: MutableIntState, row: JSONObject, action: String, ) {
    // Does nothing while a request or load is running or before the list has loaded, so the action
    // is never judged against a missing queue.
    if (busy.value || loading.value || !listLoaded.value) return
    // transferActions decides from the row, the active store code and the caller's permissions. If
    // the action is no longer offered, the dialog shows the message and sends nothing.
    if (action !in transferActions(row, storeCode.value, caps)) { decisionError.value = "This action is not available at the active store."; return }
    // A reason made only of whitespace counts as empty.
    if (action == "reject" && rejectReason.value.trim().isBlank()) { decisionError.value = "Enter a rejection reason."; return }
    busy.value = true; decisionError.value = null
    // Only reject sends a body, holding the trimmed reason. Whether the call succeeds or fails,
    // the finally block clears busy, closes the dialog and reloads, so the queue shows the
    // server's current status.
    scope.launch { try { vm.api("/api/v1/inventory/stock-transfers/${encode(row.getString("id"))}/$action", "POST", if (action == "reject") JSONObject().put("reason", rejectReason.value.trim()) else null); notice.value = when(action) { "dispatch" -> "Transfer dispatched from source stock."; "receive" -> "Transfer received into destination stock."; else -> "Draft rejected. No stock moved." } } catch (t: CancellationException) { throw t } catch (t: Exception) { notice.value = "${t.message}. Check the refreshed transfer status before trying again." } finally { busy.value = false; pendingDecision.value = null; reload.intValue++ } }
}

/** The block left by a draft submission without a confirmed answer; it lifts only when marked reviewed. */
@Composable
private fun UnresolvedNotice(unresolved: MutableState<String?>, resolveUnknown: MutableState<Boolean>, listLoaded: MutableState<Boolean>, loading: MutableState<Boolean>, busy: MutableState<Boolean>) {
    // If the stored payload does not parse, entry is null and the text shows blanks instead of
    // failing.
    val entry = runCatching { JSONObject(unresolved.value.orEmpty()) }.getOrNull()
    Panel {
        Text("Unconfirmed draft submission", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
        // The destination is the store name that createDraft wrote into the payload, and
        // submittedAt is the ISO instant from Instant.toString.
        Text("A draft to ${entry?.customerText("destination").orEmpty()} sent ${formatTimestamp(entry?.customerText("submittedAt").orEmpty())} got no confirmed answer. Check the queue below for it before creating another draft.")
        // Marking it reviewed needs a loaded queue to check against.
        TextButton(onClick = { resolveUnknown.value = true }, enabled = listLoaded.value && !loading.value && !busy.value) { Text("Mark reviewed") }
    }
}

/**
 * Shows the empty message only after a successful load, so a failed load is not reported as an
 * empty queue.
 */
@Composable
private fun TransferListHeader(listLoaded: MutableState<Boolean>, rows: MutableState<List<JSONObject>>) {
    Text("Transfer queue", style = MaterialTheme.typography.titleMedium)
    if (listLoaded.value && rows.value.isEmpty()) Text("No stock transfers yet.")
}
