/*
 * Shows a paged, filterable register of stock adjustment requests loaded as JSON from the server,
 * and lets the user open a submission editor, switch to the inventory screen, or approve or reject
 * a request in a dialog. The main screen holds its UI state in remembered Compose state and passes
 * several of the MutableState holders, not plain values, to the list items. Every child flow bumps
 * a shared reload counter to force a re-fetch and a re-check of the journaled pending request. The
 * decision dialog keeps its first request body so that a retry sends the same idempotency key.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Entry

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import kotlin.math.max

/**
 * Paged register of stock adjustment requests with a submission editor and
 * approve/reject dialogs.
 */
@Composable
fun StockAdjustmentsScreen(vm: ErpViewModel, back: () -> Unit) {
    // While the inventory flag is set, the whole screen is replaced and the function returns
    // early, so the state remembered below leaves composition; returning through the callback
    // re-creates filters, page and data with their initial values and loads again.
    val showInventoryState = remember { mutableStateOf(false) }; var showInventory by showInventoryState
    if (showInventory) {
        InventoryScreen(vm) { showInventory = false }
        return
    }
    // Without an identity the set is empty, so neither permission-gated action button appears.
    val permissions = vm.identity?.permissions ?: emptySet()
    val queryState = remember { mutableStateOf("") }; var query by queryState
    val statusState = remember { mutableStateOf("") }; var status by statusState
    val typeState = remember { mutableStateOf("") }; var type by typeState
    val pageState = remember { mutableIntStateOf(0) }; var page by pageState
    // Only a key for the effects below; each increment re-runs them, and the number itself means
    // nothing.
    var reload by remember { mutableIntStateOf(0) }
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // Starts true so refresh stays disabled and the empty-state item stays hidden until the first
    // load settles.
    val busyState = remember { mutableStateOf(true) }; var busy by busyState
    var data by remember { mutableStateOf<JSONObject?>(null) }
    val summaryState = remember { mutableStateOf<JSONObject?>(null) }; var summary by summaryState
    val showEditorState = remember { mutableStateOf(false) }; var showEditor by showEditorState
    val noticeState = remember { mutableStateOf<String?>(null) }; var notice by noticeState
    // Holds the request and true for approve or false for reject; a non-null value opens the
    // decision dialog.
    val decisionState = remember { mutableStateOf<Pair<JSONObject, Boolean>?>(null) }; var decision by decisionState
    val journal = rememberAdjustmentJournal(vm)
    var pending by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Runs on first composition and on every reload; a failed read leaves pending at its previous
    // value and only sets the error.
    LaunchedEffect(reload) {
        try {
            pending = journal.read().isNotBlank()
        } catch (failure: Exception) {
            error = "Could not read the pending request: ${failure.message}"
        }
    }

    // Any change to a filter, the page or the reload counter cancels the running load and starts a
    // new one, so the 250 ms delay acts as a debounce: keystrokes that arrive during it cancel the
    // fetch before it is sent.
    LaunchedEffect(query, status, type, page, reload) {
        busy = true
        error = null
        // Cleared so stale rows vanish and the empty-state item cannot show during the load.
        data = null
        try {
            delay(250)
            val result = vm.api(
                "/api/v1/stock-adjustments/page?q=${query.trim().encode()}&status=${status.encode()}&type=${type.encode()}&page=$page&size=20",
            ) as JSONObject
            // If filtering shrank the result below the current page, the page is moved back
            // instead of showing the result: page 5 with totalPages 3 becomes page 2, which
            // re-runs this effect; with totalPages 0, page 2 becomes max(-1, 0) = 0. Page 0 is
            // always accepted.
            if (page > 0 && page >= result.optInt("totalPages")) page = max(result.optInt("totalPages") - 1, 0) else {
                data = result
                // Summary is not cleared at the start of a load, so the previous figures stay
                // visible while the next page loads.
                summary = result
            }
        } catch (failure: CancellationException) {
            // A superseded load must stop here rather than report its cancellation as a load
            // error.
            throw failure
        } catch (failure: Exception) {
            error = failure.message ?: "Unable to load adjustments."
        } finally {
            busy = false
        }
    }
    // Each page change returns the list to its first item.
    LaunchedEffect(page) { listState.scrollToItem(0) }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Icon(Icons.Default.ArrowBack, "Back to inventory") }
            Text("Stock Adjustments", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Refresh is disabled while a load is running.
            IconButton(onClick = { reload++ }, enabled = !busy) { Icon(Icons.Default.Refresh, "Refresh adjustments") }
        }
        LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { AdjustmentsActions(permissions, pending, showEditorState, showInventoryState) }
            item { StockAdjustmentsSummaryItem(summaryState).invoke(this, 0) }
            item { StockAdjustmentsFilterItem(queryState, pageState, statusState, typeState, errorState, noticeState, busyState).invoke(this, 0) }
            // Shown only after a finished load that returned no rows; during a load or after an
            // error data is null, so it stays hidden.
            if (!busy && data != null && records(data).isEmpty()) item { StockAdjustmentsEmptyItem(queryState, statusState, typeState).invoke(this, 0) }
            val rows = records(data)
            // Rows are keyed by their id so item state follows the request across reloads;
            // getString throws if a row has no id.
            items(rows.size, key = { rows[it].getString("id") }) { index ->
                StockAdjustmentsItem(rows, permissions, vm, decisionState).invoke(this, index)
            }
            // The pager appears only when the result reports at least one element.
            data?.takeIf { it.optInt("totalElements") > 0 }?.let { result ->
                item { StockAdjustmentPagerContent(result, pageState, busyState).invoke(this) }
            }
        }
    }
    // Both closing and submitting bump reload, so the list and the pending flag are read again;
    // only a submission sets the notice.
    if (showEditor) {
        StockAdjustmentEditor(
            vm,
            onBack = { showEditor = false; reload++ },
            onSubmitted = { item ->
                showEditor = false
                reload++
                notice = "${item.customerText("adjustmentNumber")} submitted for approval."
            },
        )
    }
    // Closing and finishing both clear the decision and reload, so the list reflects any change
    // made in the dialog.
    decision?.let { (item, approve) ->
        AdjustmentDecisionDialog(
            vm,
            item,
            approve,
            onClose = { decision = null; reload++ },
            onDone = { message ->
                decision = null
                notice = message
                reload++
            },
        )
    }
}

/**
 * Confirms an approve or reject decision for one request by POSTing a note or reason with an
 * idempotency key to the request's approve or reject endpoint; a reason is required only for
 * rejection, and success reports a message through onDone.
 */
@Composable
private fun AdjustmentDecisionDialog(
    model: ErpViewModel,
    item: JSONObject,
    approve: Boolean,
    onClose: () -> Unit,
    onDone: (String) -> Unit,
) {
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the body sent on the first attempt; once set, the text field is locked so a retry
    // resends the same text and key.
    var frozen by remember { mutableStateOf<JSONObject?>(null) }
    // Set only after a successful call; it keeps the confirm button disabled so the decision
    // cannot be posted twice.
    var decided by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            DecisionConfirmButton(
                approve = approve,
                busy = busy,
                enabled = !decided && (approve || reason.isNotBlank()),
            ) {
                // Launched in the dialog's own scope, so the call is cancelled if the dialog
                // leaves composition.
                scope.launch {
                    busy = true
                    error = null
                    try {
                        // Reuse a frozen payload so a retry keeps its original idempotency key.
                        val decision = frozen ?: JSONObject()
                            .put("idempotencyKey", UUID.randomUUID().toString())
                            .put(if (approve) "approvalNote" else "rejectionReason", reason.trim())
                        // Stored before the call so a failed attempt still leaves the key in place
                        // for the retry.
                        frozen = decision
                        val saved = model.api(
                            "/api/v1/stock-adjustments/${item.customerText("id").encode()}/${if (approve) "approve" else "reject"}",
                            "POST",
                            decision,
                        ) as JSONObject
                        decided = true
                        val verb = if (approve) "approved" else "rejected"
                        // The message uses the adjustment number from the server's response, not
                        // from the row that opened the dialog.
                        onDone("${saved.customerText("adjustmentNumber")} $verb")
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        // Busy clears in finally while frozen stays set, so confirm re-enables and
                        // a retry resends the same body.
                        error = failure.message ?: "Try the decision again."
                    } finally {
                        busy = false
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text(if (decided || frozen != null) "Close" else "Cancel") } },
        title = { Text(if (approve) "Approve adjustment?" else "Reject adjustment?") },
        text = {
            Column {
                Text(item.customerText("adjustmentNumber"))
                Text("${item.customerText("productName")} · ${item.customerText("batchCode")}")
                Text(if (approve) "Approval applies this correction to the batch." else "Rejection closes the request without changing stock.")
                // Expiry corrections show the old and requested dates; every other type shows its
                // type and quantity.
                val detail = if (item.customerText("type") == "EXPIRY_DATE_CORRECTION") {
                    "Expiry: ${item.customerText("previousExpiryDate")} → ${item.customerText("requestedExpiryDate")}"
                } else "${human(item.customerText("type"))} · Qty ${item.opt("quantity").stockNumber()}"
                Text(detail)
                // Input is cut to 500 characters and becomes read-only once a body has been
                // frozen.
                Entry(if (approve) "Approval note (optional)" else "Rejection reason", reason, { reason = it.take(500) }, enabled = !busy && frozen == null)
                ErrorNotice(error)
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
    )
}

/**
 * Enabled only when no call is running and the caller's own condition holds.
 */
@Composable
private fun DecisionConfirmButton(
    approve: Boolean,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = !busy && enabled,
    ) {
        Text(if (approve) "Approve" else "Reject")
    }
}

/**
 * Each button is gated by its own permission string; with neither permission the row is empty.
 */
@Composable
private fun AdjustmentsActions(
    permissions: Set<String>,
    pending: Boolean,
    showEditor: MutableState<Boolean>,
    showInventory: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A journaled request that never got an answer is reopened in the editor to be retried.
        if ("STOCK_ADJUSTMENT_CREATE" in permissions) ErpButton({ showEditor.value = true }) { Text(if (pending) "Resume pending request" else "Request adjustment") }
        if ("INVENTORY_STOCK_VIEW" in permissions) OutlinedButton({ showInventory.value = true }) { Text("Inventory") }
    }
}
@Composable
private fun AdjustmentsSummary(summary: JSONObject?) {
}

@Composable
private fun AdjustmentsFilters(
    query: String,
    status: String,
    type: String,
    page: Int,
    error: String?,
    busy: Boolean,
    notice: String?,
) {
}

@Composable
private fun AdjustmentsEmpty(query: String, status: String, type: String) {
}

@Composable
private fun AdjustmentRow(
    item: JSONObject,
    permissions: Set<String>,
    model: ErpViewModel,
    onDecide: (Pair<JSONObject, Boolean>) -> Unit,
) {
}

@Composable
private fun AdjustmentsPager(summary: JSONObject, page: Int, busy: Boolean, onPage: (Int) -> Unit) {
}
