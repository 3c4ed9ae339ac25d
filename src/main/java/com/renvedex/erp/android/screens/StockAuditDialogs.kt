/*
 * Provides three Compose dialogs for stock audits. One starts an audit for a chosen scope, one
 * saves a physical count for a single batch line, and one sends a submit, recount or approve
 * action. Each dialog keeps its own remembered form state along with busy and error flags. It
 * launches its request in a coroutine scope tied to the composition and holds busy for the length
 * of the request, which disables inputs and buttons. Success calls the dialog's completed
 * callback, and any other failure shows the exception message through ErrorNotice.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Create is enabled only when a CATEGORY scope has a chosen category and a SELECTED_PRODUCTS scope
 * has at least one selected product. Other scopes need neither.
 */
@Composable internal fun StartStockAuditDialog(vm: ErpViewModel, journal: CheckoutJournal, close: () -> Unit, completed: (JSONObject) -> Unit) {
    // Picking a scope through the choice resets category, products and query, so values from one
    // scope never reach another scope's request.
    var scope by remember { mutableStateOf("ALL_ACTIVE_BATCHES") }
    var category by remember { mutableStateOf("") }
    var products by remember { mutableStateOf(emptyList<JSONObject>()) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<JSONObject>()) }
    var blind by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The loaded categories are cached here. The effect fetches only while this list is empty, so
    // returning to CATEGORY reuses it. An empty reply is fetched again each time CATEGORY is
    // picked.
    val categories = remember { mutableStateOf(emptyList<JSONObject>()) }
    val startScope = rememberCoroutineScope()
    // Keyed on scope, so a scope change or leaving the composition cancels the fetch.
    // CancellationException is rethrown so that a cancelled fetch is never shown as an error.
    LaunchedEffect(scope) { if (scope == "CATEGORY" && categories.value.isEmpty()) try { categories.value = vm.api("/api/v1/stock-audits/scope/categories").records() } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { error = exception.message } }
    // Each keystroke restarts this effect and cancels the pending delay, so a search runs only
    // after 250 ms without a change. A query shorter than two characters after trimming, such as
    // "a ", clears the results and sends no request.
    LaunchedEffect(scope, query) {
        if (scope != "SELECTED_PRODUCTS" || query.trim().length < 2) results = emptyList() else try {
            // Debounce typing before searching.
            delay(250)
            results = vm.api("/api/v1/stock-audits/scope/products?q=${query.trim().encode()}").records()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message
        }
    }
    CustomerModal("Start stock audit", busy, close, content = {
        Text("Choose a controlled scope. Counting does not stop billing; movements are reconciled before approval.")
        CustomerChoice("Audit scope", scope, stockAuditScopes) { scope = it; category = ""; products = emptyList(); query = "" }
        if (scope == "CATEGORY") CustomerChoice("Category", category, categories.value.map { it.getString("id") to "${it.customerText("name")} · ${it.customerText("code")}" }) { category = it }
        if (scope == "SELECTED_PRODUCTS") {
            Entry("Find product", query, { query = it }, enabled = !busy)
            if (products.isNotEmpty()) Text(
                "Selected: ${products.joinToString { it.customerText("name") }}",
                style = MaterialTheme.typography.bodySmall
            )
            // The result list is capped at 170 dp, and rows are keyed by product id.
            LazyColumn(Modifier.heightIn(max = 170.dp)) { items(results, key = { it.getString("id") }) { product ->
                val id = product.getString("id")
                Text(
                    if (products.any { it.getString("id") == id }) "Remove ${product.customerText("name")}" else "Add ${product.customerText("name")} · ${product.customerText("barcode")}",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable {
                        // Toggles membership by id. Tapping a selected product removes every entry
                        // with that id, and tapping an unselected one appends it. The selection is
                        // kept in its own list, so it survives new searches until the scope
                        // changes.
                        products = if (products.any { it.getString("id") == id }) products.filterNot { it.getString("id") == id } else products + product
                    }
                )
            } }
        }
        Row { Checkbox(blind, onCheckedChange = { blind = it }, enabled = !busy); Column { Text("Blind count", fontWeight = FontWeight.Bold); Text("Hide book quantity until the count is submitted.", style = MaterialTheme.typography.bodySmall) } }
        Entry("Reason / purpose", reason, { if (it.length <= 500) reason = it }, enabled = !busy)
        Text("${reason.length}/500", style = MaterialTheme.typography.bodySmall)
        ErrorNotice(error)
    }, footer = {
        BarcodeFooterCancel(close, !busy)
        Spacer(Modifier.width(8.dp))
        ErpButton({
            // The work runs in startScope, so it is cancelled if the dialog leaves the
            // composition.
            startScope.launch {
                busy = true; error = null
                try {
                    // Product ids are sent only for SELECTED_PRODUCTS. Other scopes send an empty
                    // list even if products were picked earlier.
                    val productIds = if (scope == "SELECTED_PRODUCTS") products.map { it.getString("id") } else emptyList()
                    // Each tap of Create makes a new id. The same id is put in the body and passed
                    // to StockAuditService.start.
                    val id = "stock-audit:" + UUID.randomUUID()
                    // The validated body of StockAuditRules (scope, category, products, reason) plus the
                    // request id.
                    val body = stockAuditBody(scope, category, productIds, blind, reason).put("clientRequestId", id)
                    // A blank category or reason is passed to the service as null. The lambda
                    // sends the POST with the body built above and returns the response as an
                    // object.
                    val result = StockAuditService(journal).start(scope, category.ifBlank { null }, productIds, blind, reason.ifBlank { null }, id) {
                        vm.api("/api/v1/stock-audits", "POST", body).objectValue()
                    }
                    // The result is handed to the caller before the dialog closes.
                    completed(result)
                    close()
                } catch (exception: Exception) {
                    // If this coroutine was cancelled, ensureActive rethrows, so a cancellation is
                    // not shown as an error. Any other exception shows its message.
                    currentCoroutineContext().ensureActive()
                    error = exception.message
                } finally { busy = false }
            }
        }, enabled = !busy && (scope != "CATEGORY" || category.isNotBlank()) && (scope != "SELECTED_PRODUCTS" || products.isNotEmpty())) { Text("Create") }
    })
}

/**
 * Save is enabled only when the quantity text is not blank. This dialog never calls close itself;
 * on success it only calls completed.
 */
@Composable internal fun AuditCountDialog(vm: ErpViewModel, auditId: String, line: JSONObject, close: () -> Unit, completed: () -> Unit) {
    // With org.json, isNull is true for both a missing key and a JSON null, so either case starts
    // with an empty field. Otherwise the existing count is formatted by stockNumber.
    var quantity by remember { mutableStateOf(if (line.isNull("countedQuantity")) "" else line.opt("countedQuantity").stockNumber()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val countScope = rememberCoroutineScope()
    CustomerModal("Count batch", busy, close, content = {
        Text(line.customerText("productName"), fontWeight = FontWeight.Bold)
        Text(
            "${line.customerText("skuCode")} · ${line.customerText("batchCode")}",
            style = MaterialTheme.typography.bodySmall
        )
        Entry("Physical quantity", quantity, { quantity = it }, enabled = !busy)
        ErrorNotice(error)
    }, footer = {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            BarcodeFooterCancel(close, !busy)
            Spacer(Modifier.width(8.dp)); ErpButton({
                // A cancelled request is caught and ignored without showing an error.
                countScope.launch {
                    busy = true; error = null
                    try {
                        // The quantity is checked by stockAuditCount and sent as a plain number.
                        // expectedVersion comes from the line's version, and optLong yields 0 if
                        // that field is absent.
                        vm.api(
                            "/api/v1/stock-audits/${encode(auditId)}/lines/${encode(line.getString("id"))}/count", "POST",
                            JSONObject(mapOf("countedQuantity" to stockAuditCount(quantity).toPlainString(), "expectedVersion" to line.optLong("version")))
                        )
                        // completed runs only after the count request returns without throwing.
                        completed()
                    } catch (_: CancellationException) {
                    } catch (exception: Exception) {
                        // stockAuditCount runs inside the try, so its failure message is shown
                        // here just like an API failure.
                        error = exception.message
                    } finally { busy = false }
                }
            }, enabled = !busy && quantity.isNotBlank()) { Text("Save") }
        }
    })
}

/**
 * An action other than "submit" or "recount" gets the approve title. The approve checkbox and
 * confirmation rule apply only when the action is exactly "approve".
 */
@Composable internal fun AuditActionDialog(vm: ErpViewModel, auditId: String, action: String, version: Long, close: () -> Unit, completed: () -> Unit) {
    var reason by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val actionScope = rememberCoroutineScope()
    // The title is also used as the label of the action button.
    val title = if (action == "submit") "Submit count" else if (action == "recount") "Request recount" else "Approve audit"
    CustomerModal(title, busy, close, content = {
        if (action == "submit") Text("Submit only after every scoped batch has been physically counted.")
        if (action == "recount") Text("Return this audit to counting. A reason is required.")
        if (action == "approve") { Text("Approval posts final stock variances and cannot be undone."); Row { Checkbox(confirm, onCheckedChange = { confirm = it }, enabled = !busy); Text("I have reviewed the reconciliation.") } }
        Entry(if (action == "recount") "Recount reason" else "Note (optional)", reason, { if (it.length <= 500) reason = it }, enabled = !busy)
        ErrorNotice(error)
    }, footer = {
        BarcodeFooterCancel(close, !busy)
        Spacer(Modifier.width(8.dp)); ErpButton({
            actionScope.launch {
                busy = true; error = null
                try {
                    // The body is a mutable map. Submit sends an empty object, recount sends a
                    // reason, and approve sends a reason plus expectedVersion.
                    vm.api(
                        "/api/v1/stock-audits/$auditId/$action", "POST", JSONObject(mutableMapOf<String, Any?>().apply {
                            // A non-blank note is sent as typed. A blank recount reason throws
                            // IllegalStateException, which the catch below shows as an error,
                            // although the button is already disabled in that case. A blank
                            // approve note becomes null from ifBlank and is replaced with
                            // "Approved after reconciliation". For example, approving with ""
                            // sends that default, while approving with "ok" sends "ok".
                            if (action != "submit") put("reason", reason.ifBlank {
                                if (action == "recount") error("Recount reason is required.")
                                null
                            } ?: "Approved after reconciliation")
                            // Approve sends the audit's current version.
                            if (action == "approve") put("expectedVersion", version)
                        })
                    ); completed()
                } catch (_: CancellationException) {
                } catch (exception: Exception) {
                    // Messages come from failed requests and from the recount reason check.
                    error = exception.message
                } finally { busy = false }
            }
        }, enabled = !busy && (action != "recount" || reason.isNotBlank()) && (action != "approve" || confirm)) { Text(title) }
    })
}
