package com.renvedex.erp.android.screens

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Batch inventory and accepted goods receipts of the signed-in store, with the summary tiles, the
 * goods-receipt editor and the batch actions.
 */
@Composable
fun InventoryScreen(vm: ErpViewModel, back: () -> Unit) {
    val permissions = vm.identity?.permissions.orEmpty()
    val canStock = "INVENTORY_STOCK_VIEW" in permissions
    val canReceipts = "GOODS_RECEIPT_VIEW" in permissions
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val receipts = remember { mutableStateOf(!canStock) }
    val filter = remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val refresh = remember { mutableIntStateOf(0) }
    val scanning = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val scanChoices = remember { mutableStateOf<List<String>?>(null) }
    val exporting = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val bytes = remember { mutableStateOf<ByteArray?>(null) }
    val busy = remember { mutableStateOf(false) }
    val stockSummary = remember { mutableStateOf<JSONObject?>(null) }
    val receiptCount = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf<String?>(null) }
    val action = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val pendingId = remember { mutableStateOf<String?>(null) }
    val draftId = remember { mutableStateOf<String?>(null) }
    val editor = remember { mutableStateOf(false) }
    val showDrafts = remember { mutableStateOf(false) }
    val drafts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val deleting = remember { mutableStateOf<JSONObject?>(null) }
    val identity = vm.identity
    val journal = remember { CheckoutJournal(context, "goods-receipt|${vm.server}|${identity?.storeId}|${identity?.userId}") }
    val download = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val data = bytes.value
        bytes.value = null
        if (uri == null || data == null) exporting.value = false
        else scope.launch {
            try {
                withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { it.write(data) } }
                notice.value = "CSV exported."
            } catch (failure: Exception) { error.value = failure.message } finally { exporting.value = false }
        }
    }
    LaunchedEffect(receipts.value, filter.value, query.value, page.intValue, refresh.intValue) {
        busy.value = true
        error.value = null
        try {
            pendingId.value = journal.read().takeIf { it.isNotBlank() }?.let { JSONObject(it).optString("requestId") }
            if (canStock) stockSummary.value = vm.api("$inventoryApi/stock-batches/summary") as JSONObject
            if (canReceipts) receiptCount.value = (vm.api("$inventoryApi/goods-receipts?page=0&size=1") as JSONObject).optInt("totalElements").toString()
            if ("GOODS_RECEIPT_CREATE" in permissions) drafts.value = records(vm.api("$inventoryApi/goods-receipt-drafts"))
            val search = "q=${encode(query.value.trim())}&page=${page.intValue}&size=20"
            result.value = vm.api(if (receipts.value) "$inventoryApi/goods-receipts?$search" else "$inventoryApi/stock-batches/page?$search&filter=${encode(filter.value)}") as JSONObject
        } catch (failure: CancellationException) { throw failure } catch (failure: Exception) {
            error.value = classifyAndroidErpError(failure, vm.savedLanguage())
        } finally { busy.value = false }
    }
    if (editor.value) {
        InventoryReceiptEditor(vm, journal, draftId.value, { editor.value = false; refresh.intValue++ }) { receipt ->
            editor.value = false
            notice.value = "Receipt ${receipt.customerText("receiptNumber")} posted."
            refresh.intValue++
        }
        return
    }
    val data = result.value
    val rows = records(data)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text("Inventory", style = MaterialTheme.typography.titleLarge)
            }
        }
        item { StockSummaryRow(canStock, stockSummary, receipts, filter, query, page, canReceipts, receiptCount).invoke(this, currentComposer, 0) }
        if ("GOODS_RECEIPT_CREATE" in permissions) item { PendingReceiptActions(pendingId, draftId, editor, showDrafts, drafts).invoke(this, currentComposer, 0) }
        item {
            InventoryListItemContent(scope, vm, download, receipts, filter, page, query, LocalFocusManager.current, context, canStock, scanning, error, refresh, notice, scanChoices, exporting, result, bytes, busy).invoke(this)
        }
        val choices = scanChoices.value
        if (!scanning.value && choices != null) item {
            Panel {
                Text("Several SKUs carry this barcode. Choose one:", fontWeight = FontWeight.SemiBold)
                choices.forEach { sku -> TextButton({ scanChoices.value = null; searchScan(query, page, refresh, sku) }) { Text(sku) } }
            }
        }
        if (data != null && rows.isEmpty()) item { Text(if (receipts.value) "No receipts found." else "No batches found.") }
        if (receipts.value) {
            items(rows.size, InventoryItemKey({ (it as JSONObject).customerText("id") }, rows)) { InventoryItemContent(rows, detail).invoke(this, it) }
        } else {
            // Batches of the page are grouped by product, one panel each.
            val groups = rows.groupBy { it.customerText("productName") }.toSortedMap()
            val names = groups.keys.toList()
            items(names.size, InventoryRowKey({ it as String }, names)) { InventoryGroupContent(names, groups, expanded, permissions, action).invoke(this, it) }
        }
        if (data != null) item { PagerItem(data, page, receipts, busy) }
    }
    if (scanning.value) InventoryScanDialog(scanChoices.value.orEmpty(), { scanChoices.value = null; scanning.value = false }) { code ->
        scanChoices.value = null
        scope.launch { scanBarcode(vm, code, query, page, refresh, notice, scanChoices, error, scanning) }
    }
    action.value?.let { (batch, tag) ->
        InventoryBatchAction(vm, batch, tag, { action.value = null }) { message -> action.value = null; notice.value = message; refresh.intValue++ }
    }
    detail.value?.let { receipt ->
        CustomerModal(receipt.customerText("receiptNumber"), false, { detail.value = null }, { TextButton({ detail.value = null }) { Text("Close") } }) {
            records(receipt.optJSONArray("lines")).forEach { line -> Panel { ReceiptLineDetailContent(line) } }
        }
    }
    if (showDrafts.value) {
        CustomerModal("Saved drafts", false, { showDrafts.value = false }, { TextButton({ showDrafts.value = false }) { Text("Close") } }) {
            if (drafts.value.isEmpty()) Text("No saved drafts.")
            drafts.value.forEach { draft ->
                Panel { DraftRowContent(draft, { id -> draftId.value = id; showDrafts.value = false; editor.value = true }, pendingId.value, deleting) }
            }
        }
    }
    deleting.value?.let { draft ->
        ProductConfirm(vm, "Delete draft", "Delete the saved receipt draft of ${draft.customerText("supplier").ifBlank { "a new supplier receipt" }}?",
            "$inventoryApi/goods-receipt-drafts/${encode(draft.customerText("id"))}", "DELETE", false, { deleting.value = null }) {
            deleting.value = null
            refresh.intValue++
        }
    }
}

/**
 * The scanner: the device camera through Play services, or a code typed by a keyboard scanner; the
 * store's stock barcodes are offered as quick picks.
 */
@Composable
private fun InventoryScanDialog(suggestions: List<String>, close: () -> Unit, scanned: (String) -> Unit) {
    val context = LocalContext.current
    val code = remember { mutableStateOf("") }
    val failure = remember { mutableStateOf<String?>(null) }
    CustomerModal("Scan barcode", false, close, {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(close) { Text("Cancel") }
            ErpButton({ scanned(code.value.trim()) }, enabled = code.value.isNotBlank()) { Text("Search barcode") }
        }
    }) {
        TextButton({
            try {
                GmsBarcodeScanning.getClient(context).startScan()
                    .addOnSuccessListener { read -> read.rawValue?.trim()?.takeIf(String::isNotBlank)?.let(scanned) }
                    .addOnFailureListener { failure.value = "Scanner unavailable. Type the barcode instead." }
            } catch (e: Exception) { failure.value = "Scanner unavailable. Type the barcode instead." }
        }) { Text("Use camera") }
        ErrorNotice(failure.value)
        Entry("Barcode", code.value, { code.value = it.take(80) })
        if (suggestions.isNotEmpty()) Text("Stock barcodes", style = MaterialTheme.typography.labelMedium)
        suggestions.forEach { value -> TextButton({ scanned(value) }) { Text(value) } }
    }
}

/** One summary tile; a tap switches the list to what it counts. */
@Composable
internal fun InventoryMetric(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    OutlinedCard(onClick = onClick, modifier = modifier) {
        Column(Modifier.padding(10.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.titleLarge)
        }
    }
}

internal fun readStockSummary(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun readReceiptCount(state: MutableState<String?>): String? = state.value
internal fun readPendingId(state: MutableState<String?>): String? = state.value
internal fun writeDraftId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun writeEditor(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeShowDrafts(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Shows receipts or batches (with an optional batch filter key) from the first page. */
internal fun switchView(receipts: MutableState<Boolean>, filter: MutableState<String>, query: MutableState<String>, page: MutableIntState, toReceipts: Boolean, filterKey: String? = null) {
    receipts.value = toReceipts
    filter.value = filterKey.orEmpty()
    query.value = ""
    page.intValue = 0
}

/** Searches the list for a scanned value from its first page, loading again even when it is unchanged. */
internal fun searchScan(query: MutableState<String>, page: MutableIntState, refresh: MutableIntState, value: String) {
    query.value = value
    page.intValue = 0
    refresh.intValue++
}

/** True when the device has a camera; otherwise the reason goes to this error state. */
internal fun MutableState<String?>.hasCamera(context: Context): Boolean =
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY).also { if (!it) value = "This device has no camera. Type the barcode in the search field." }

/** Runs one ERP read for a screen action; a cancellation passes through and is never shown as a failure. */
internal suspend fun <T> catchErpResult(block: suspend () -> T): T = try { block() } catch (failure: CancellationException) { throw failure }

/** The message a failure shows; the texts are English for every language so far. */
internal fun classifyAndroidErpError(failure: Exception, language: String): String = when (failure) {
    is SocketTimeoutException -> "ERP took too long to respond. Check the connection before retrying."
    is IOException -> "Cannot reach the ERP server. Check your network and try again."
    else -> failure.message ?: "Unable to complete this request."
}

/** Barcodes mapped to the store's stock batches, offered while scanning. */
internal suspend fun ErpViewModel.stockBarcodes(): List<String> =
    records(api("$inventoryApi/stock-batches/barcodes")).map { it.customerText("barcodeValue") }

internal fun ErpViewModel.savedLanguage(): String = Locale.getDefault().language
