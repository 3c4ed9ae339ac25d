package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The goods-receipt editor: a new receipt, or a saved draft by id. Its id is also the post's
 * request id, so a post whose answer was lost is retried as the same receipt.
 */
@Composable
internal fun InventoryReceiptEditor(vm: ErpViewModel, journal: CheckoutJournal, draftId: String?, close: () -> Unit, done: (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    // Fixed for the life of this composition. A new receipt draws its UUID once, so every save and
    // post uses the same id.
    val id = remember { draftId ?: UUID.randomUUID().toString() }
    val status = remember { mutableStateOf("Loading receipt…") }
    val ready = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Only a counter: each increment re-runs the load effect below.
    val retry = remember { mutableIntStateOf(0) }
    val pendingPost = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // A new receipt starts with a blank supplier and exactly one empty line.
    val payload = remember { mutableStateOf(JSONObject().put("supplierId", "").put("lines", JSONArray().put(emptyReceiptLine())).toString()) }
    // Equal to the payload at start, so an untouched receipt counts as unchanged and closing it
    // sends no save.
    val lastSaved = remember { mutableStateOf(payload.value) }
    val pendingSave = remember { mutableStateOf<JSONObject?>(null) }
    val lineIndex = remember { mutableIntStateOf(0) }
    val revision = remember { mutableLongStateOf(0L) }
    val savedDraft = remember { mutableStateOf(JSONObject()) }
    val suppliers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val confirmSupplier = remember { mutableStateOf("") }
    val lineScanJob = remember { mutableStateOf<Job?>(null) }
    val lineLookup = remember { mutableStateOf(false) }
    val lineSearch = remember { mutableStateOf("") }
    val scannedLineSkus = remember { mutableStateOf<Set<String>?>(null) }
    val lineScanError = remember { mutableStateOf<String?>(null) }
    val confirmPost = remember { mutableStateOf(false) }
    // Runs on entry and again each time the retry counter is bumped.
    LaunchedEffect(retry.intValue) {
        busy.value = true
        error.value = null
        try {
            suppliers.value = records(vm.api("$inventoryApi/suppliers"))
            // A journaled post of this receipt that never got its answer stays pending.
            pendingPost.value = journal.read().takeIf { it.isNotBlank() }?.let(::JSONObject)?.takeIf { it.optString("requestId") == id }
            // With a post pending the draft is not fetched. Editing stays locked, and only the
            // journaled body is resent.
            if (draftId != null && pendingPost.value == null) {
                val draft = vm.api("$inventoryApi/goods-receipt-drafts/${encode(draftId)}") as JSONObject
                payload.value = draft.getString("payload")
                lastSaved.value = payload.value
                // optInt and optLong give 0 when the draft lacks the field. The revision is sent
                // back on save so the server can check it.
                lineIndex.intValue = draft.optInt("lineIndex")
                revision.longValue = draft.optLong("revision")
                savedDraft.value = draft
            }
            status.value = when {
                pendingPost.value != null -> "This receipt was sent but not confirmed. Retry the same receipt."
                draftId != null -> "Draft saved"
                else -> "New receipt"
            }
            ready.value = true
        } catch (failure: CancellationException) { throw failure } catch (failure: Exception) {
            status.value = "The receipt could not be loaded."
            error.value = failure.message
        } finally { busy.value = false }
    }
    // The payload string is the single source. It is parsed again on each recomposition, and every
    // edit writes a new string.
    val data = JSONObject(payload.value)
    val lines = data.getJSONArray("lines").objects()
    // With 3 lines, a stored index of 5 shows index 2. maxOf keeps the range 0..0 when there are
    // no lines, because coerceIn throws when the minimum exceeds the maximum.
    val current = lineIndex.intValue.coerceIn(0, maxOf(lines.lastIndex, 0))
    // Editing needs a finished load, no request in flight, and no pending post.
    val editable = ready.value && !busy.value && pendingPost.value == null
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is disabled while busy, so a save or post in flight cannot be left mid-way.
            IconButton({ closeSafely(close, pendingPost, ready, scope, busy, error, payload, lastSaved, pendingSave, vm, id, lineIndex, revision, savedDraft, status) }, enabled = !busy.value) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Text("Receive stock", style = MaterialTheme.typography.titleLarge)
        }
        // "Save" keeps the editor open; only "Save and close" leaves it.
        InventoryReceiptEditorContent(scope, vm, {}, data, editable, lines, current, status, ready, busy, retry, pendingPost, error, payload, lastSaved, pendingSave, id, lineIndex, revision, savedDraft, suppliers, confirmSupplier, lineScanJob, lineLookup, lineSearch, scannedLineSkus, lineScanError).invoke(this)
        InventoryReceiptEditorActions(scope, vm, journal, done, close, error, busy, pendingPost, id, payload, lastSaved, pendingSave, lineIndex, revision, savedDraft, status, editable, ready, confirmPost)
    }
    if (confirmPost.value) {
        // Dismissing is ignored while the post runs, so the dialog stays up until the request
        // ends.
        AlertDialog(
            onDismissRequest = { if (!busy.value) confirmPost.value = false },
            confirmButton = { InventoryReceiptPostButton(scope, vm, journal, done, confirmPost, busy, error, id, pendingPost, payload, lastSaved, pendingSave, lineIndex, revision, savedDraft, status).invoke() },
            dismissButton = { TextButton({ confirmPost.value = false }) { Text("Cancel") } },
            title = { Text("Post this receipt?") },
            text = { Text("${lines.size} lines from ${data.customerText("supplier")} are added to stock. A posted receipt cannot be edited.") },
        )
    }
    // A non-blank value is a supplier change waiting for confirmation. Blank means none is
    // waiting.
    if (confirmSupplier.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { confirmSupplier.value = "" },
            confirmButton = {
                TextButton({
                    // Applies the stored choice, then clears it, which closes the dialog.
                    supplierChanged(payload, suppliers, lineIndex, lineScanJob, lineLookup, lineSearch, scannedLineSkus, lineScanError, confirmSupplier.value)
                    confirmSupplier.value = ""
                }) { Text("Change supplier") }
            },
            dismissButton = { TextButton({ confirmSupplier.value = "" }) { Text("Cancel") } },
            title = { Text("Change supplier?") },
            text = { Text("The receipt lines hold this supplier's products; changing the supplier clears them.") },
        )
    }
}

/** Saves the draft on the server, checked against the revision last read, then calls close. */
internal fun CoroutineScope.saveNow(
    busy: MutableState<Boolean>, error: MutableState<String?>, close: () -> Unit, payload: MutableState<String>, lastSaved: MutableState<String>,
    pendingSave: MutableState<JSONObject?>, vm: ErpViewModel, id: String, lineIndex: MutableIntState, revision: MutableLongState,
    savedDraft: MutableState<JSONObject>, status: MutableState<String>,
) {
    // The body is fixed before the request. lastSaved later takes this body's payload, not the
    // current one, so edits typed during the save still count as unsaved.
    val body = JSONObject().put("payload", payload.value).put("lineIndex", lineIndex.intValue).put("revision", revision.longValue)
    // Shows "Saving…" on the Save button. It is cleared only when the save succeeds.
    pendingSave.value = body
    busy.value = true
    error.value = null
    launch {
        try {
            val saved = vm.api("$inventoryApi/goods-receipt-drafts/${encode(id)}", "PUT", body) as JSONObject
            savedDraft.value = saved
            // The next save is checked against the revision the server returned.
            revision.longValue = saved.optLong("revision")
            lastSaved.value = body.getString("payload")
            pendingSave.value = null
            status.value = "Draft saved"
            // close runs only after a successful save. On failure the editor stays open with the
            // error shown.
            close()
        } catch (failure: CancellationException) { throw failure } catch (failure: Exception) {
            error.value = failure.message
        } finally { busy.value = false }
    }
}

/** Leaves the editor, saving the draft first when it has unsaved changes. */
internal fun closeSafely(
    close: () -> Unit, pendingPost: MutableState<JSONObject?>, ready: MutableState<Boolean>, scope: CoroutineScope, busy: MutableState<Boolean>,
    error: MutableState<String?>, payload: MutableState<String>, lastSaved: MutableState<String>, pendingSave: MutableState<JSONObject?>,
    vm: ErpViewModel, id: String, lineIndex: MutableIntState, revision: MutableLongState, savedDraft: MutableState<JSONObject>, status: MutableState<String>,
) {
    // A pending post is kept in the journal, and an unloaded or unchanged receipt has nothing to save.
    if (pendingPost.value != null || !ready.value || payload.value == lastSaved.value) close()
    else scope.saveNow(busy, error, close, payload, lastSaved, pendingSave, vm, id, lineIndex, revision, savedDraft, status)
}

/**
 * Posts the receipt, or resends the pending one unchanged. It is journaled before sending, so an
 * answer that never arrives leaves this exact receipt to retry.
 */
internal fun post(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, id: String, journal: CheckoutJournal, vm: ErpViewModel,
    done: (JSONObject) -> Unit, pendingPost: MutableState<JSONObject?>, payload: MutableState<String>, lastSaved: MutableState<String>,
    pendingSave: MutableState<JSONObject?>, lineIndex: MutableIntState, revision: MutableLongState, savedDraft: MutableState<JSONObject>, status: MutableState<String>,
) {
    // A pending body is resent unchanged, keeping its request id. Otherwise receiptBody builds the
    // body, and anything it throws is shown and ends the post before anything is journaled or
    // sent.
    val body = pendingPost.value ?: try { receiptBody(JSONObject(payload.value), id) } catch (failure: Exception) { error.value = failure.message; return }
    // Journaled before the request, so if the answer never arrives the next load finds this body
    // and offers to resend it.
    journal.save(body.toString())
    pendingPost.value = body
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val receipt = vm.api("$inventoryApi/goods-receipts", "POST", body) as JSONObject
            // The journal is cleared only after the server answers with a receipt.
            journal.save("")
            pendingPost.value = null
            // Marks the draft as saved, so closing afterwards does not PUT it again.
            lastSaved.value = payload.value
            pendingSave.value = null
            status.value = "Posted ${receipt.customerText("receiptNumber")}"
            done(receipt)
        } catch (failure: CancellationException) { throw failure } catch (failure: Exception) {
            // A refusal means nothing was posted, so the receipt can be edited again; any other
            // failure keeps it pending for "Retry same receipt".
            if (failure is ErpFailure && failure.status in listOf(400, 409, 422)) { journal.save(""); pendingPost.value = null }
            error.value = failure.message
        } finally { busy.value = false }
    }
}

/** Sets one header field of the draft text. */
internal fun MutableState<String>.updateDraft(status: MutableState<String>, key: String, value: Any) {
    // Rewrites the whole draft text with one key replaced, and marks it unsaved for the status
    // line.
    this.value = JSONObject(this.value).put(key, value).toString()
    status.value = "Unsaved changes"
}

/** Applies a new supplier: its products differ, so the lines start again from one empty line. */
internal fun supplierChanged(
    payload: MutableState<String>, suppliers: MutableState<List<JSONObject>>, lineIndex: MutableIntState, lineScanJob: MutableState<Job?>,
    lineLookup: MutableState<Boolean>, lineSearch: MutableState<String>, scannedLineSkus: MutableState<Set<String>?>, lineScanError: MutableState<String?>, value: String,
) {
    // The name is blank when the id is not in the loaded supplier list.
    val name = suppliers.value.firstOrNull { it.customerText("id") == value }?.customerText("name").orEmpty()
    payload.value = JSONObject(payload.value).put("supplierId", value).put("supplier", name).put("lines", JSONArray().put(emptyReceiptLine())).toString()
    lineIndex.intValue = 0
    // Cancels any barcode lookup still running, so it cannot write results against the cleared
    // lines.
    lineScanJob.value?.cancel()
    lineLookup.value = false
    lineSearch.value = ""
    scannedLineSkus.value = null
    lineScanError.value = null
}

internal suspend fun ErpViewModel.lookupScannedLine(
    supplierId: String, code: String, lines: List<JSONObject>, scannedSkus: MutableState<Set<String>?>, lineError: MutableState<String?>,
    lineLookup: MutableState<Boolean>, lineIndex: MutableIntState,
) = ScanLineLookup(this, supplierId, code, lines, scannedSkus, lineIndex, lineError, lineLookup).lookup()

/** Line search; a keyboard scanner types the code, and the barcode button looks it up. */
@Composable
internal fun ReceiptBarcodeSearch(label: String, value: String, onValueChange: (String) -> Unit, enabled: Boolean, showBarcodeButton: Boolean, onCode: (String) -> Unit) {
    // Keyboard input fills the field. The scanner button sends the trimmed text and is disabled
    // while the field is blank.
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true, label = { Text(label) }, trailingIcon = {
        if (showBarcodeButton) IconButton({ onCode(value.trim()) }, enabled = enabled && value.isNotBlank()) { Icon(Icons.Outlined.QrCodeScanner, "Find line by barcode") }
    })
}

/** One receipt line: the supplier's SKU, an existing batch or a new lot with its dates and prices. */
@Composable
internal fun InventoryReceiptLine(vm: ErpViewModel, supplierId: String, line: JSONObject, editable: Boolean, onChange: (JSONObject) -> Unit) {
    // A line without fields is edited as empty.
    val fields = line.optJSONObject("fields") ?: JSONObject()
    // The first entry of skuOptions is the SKU picked for this line. null means none has been
    // picked yet.
    val option = line.optJSONArray("skuOptions")?.optJSONObject(0)
    val scope = rememberCoroutineScope()
    // Read from the line only once. The caller's key() on line and supplier resets it when either
    // changes.
    var search by remember { mutableStateOf(fields.customerText("skuSearch")) }
    var options by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Copies fields through a string round trip, so the line's own object is not mutated.
    // skuOptions is replaced by the picked SKU, or left empty when none is picked. By default it
    // keeps the current one.
    fun update(values: Map<String, Any>, picked: JSONObject? = option) = onChange(
        JSONObject().put("fields", JSONObject(fields.toString()).apply { values.forEach { (key, value) -> put(key, value) } })
            .put("skuOptions", JSONArray().apply { picked?.let(::put) }),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(search, { search = it.take(80) }, Modifier.weight(1f), enabled = editable && supplierId.isNotBlank(), singleLine = true, label = { Text("Product / SKU") })
        TextButton({
            scope.launch {
                try {
                    // The supplier and the trimmed search are URL-encoded. At most 200 matches are
                    // asked for.
                    options = records(vm.api("$inventoryApi/goods-receipt-options/skus?supplierId=${encode(supplierId)}&q=${encode(search.trim())}&size=200"))
                    error = if (options.isEmpty()) "No product of this supplier matches." else null
                } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error = failure.message }
            }
        }, enabled = editable && supplierId.isNotBlank()) { Text("Find") }
    }
    if (supplierId.isBlank()) Text("Select a supplier first.", style = MaterialTheme.typography.bodySmall)
    options.forEach { choice ->
        TextButton({
            val label = "${choice.customerText("productName")} · ${choice.customerText("skuCode")}"
            // Picking an SKU clears batch, tier, MRP and selling price, since those belonged to
            // the previous SKU.
            update(mapOf("sku" to choice.getJSONObject("sku").getString("id"), "skuSearch" to label, "tax" to choice.customerText("taxProfileId"), "batch" to "", "priceTier" to "", "mrp" to "", "sellingPrice" to ""), choice)
            search = label
            options = emptyList()
        }) { OptionLabel(choice).invoke(this) }
    }
    ErrorNotice(error)
    if (option != null) {
        Text("Tax profile: ${option.customerText("taxProfileName").ifBlank { "none" }}", style = MaterialTheme.typography.bodySmall)
        val batches = records(option.optJSONArray("batches"))
        // The empty key stands for a new batch. Any other key is an existing batch id.
        CustomerChoice("Batch", fields.customerText("batch"), listOf("" to "New batch") + batches.map { it.customerText("id") to "${it.customerText("internalBatchCode")} · MRP ${money(it.opt("mrp"))}" }, editable) { update(mapOf("batch" to it)) }
    }
    Entry("Received quantity", fields.customerText("quantity"), { update(mapOf("quantity" to it.take(20))) }, enabled = editable)
    // Lot dates, tier and prices are asked for only when a new batch is being created.
    if (option != null && fields.customerText("batch").isBlank()) {
        Entry("Supplier batch number", fields.customerText("supplierBatch"), { update(mapOf("supplierBatch" to it.take(100))) }, enabled = editable)
        Entry("Manufactured on (YYYY-MM-DD)", fields.customerText("manufacturedOn"), { update(mapOf("manufacturedOn" to it.take(10))) }, enabled = editable)
        Entry("Expires on (YYYY-MM-DD)", fields.customerText("expiresOn"), { update(mapOf("expiresOn" to it.take(10))) }, enabled = editable)
        val tiers = records(option.optJSONArray("priceTiers"))
        // The tier key is its list index as text. The handler turns it back into an index, so the
        // order of options must match tiers.
        CustomerChoice("MRP tier", fields.customerText("priceTier"), tiers.mapIndexed { i, tier -> i.toString() to "MRP ${money(tier.opt("mrp"))} · ${stockNumber(tier.opt("discountPercent"))}% off" }, editable) { i ->
            val tier = tiers[i.toInt()]
            // MRP and selling price are copied from the tier. The selling price can still be
            // edited below.
            update(mapOf("priceTier" to i, "mrp" to tier.customerText("mrp"), "sellingPrice" to tier.customerText("sellingPrice")))
        }
        Entry("Selling price", fields.customerText("sellingPrice"), { update(mapOf("sellingPrice" to it.take(20))) }, enabled = editable)
        Entry("Purchase cost", fields.customerText("purchaseCost"), { update(mapOf("purchaseCost" to it.take(20))) }, enabled = editable)
    }
}
