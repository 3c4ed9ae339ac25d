/*
 * Renders the header block of an inventory or goods-receipt list: a title, a filter-clear button,
 * a search field with scan and clear icons, a CSV export button, and rows for errors, notices and
 * progress. All state lives in caller-owned holders passed to the constructor, so each control
 * only reads and writes those holders. Any change to the search text or the filter also resets the
 * page to 0. Scanning loads barcode choices in a coroutine before turning scanning on. Export
 * builds the CSV into bytes and then launches the download; only a failure resets exporting here.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own, so every call to invoke reads the latest values from the shared
 * holders.
 */
internal class InventoryListItemContent(
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val download: ManagedActivityResultLauncher<String, Uri?>,
    private val receipts: MutableState<Boolean>,
    private val filter: MutableState<String>,
    private val page: MutableIntState,
    private val query: MutableState<String>,
    private val focus: FocusManager,
    private val context: Context,
    private val canStock: Boolean,
    private val scanning: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val notice: MutableState<String?>,
    private val scanChoices: MutableState<List<String>?>,
    private val exporting: MutableState<Boolean>,
    private val result: MutableState<JSONObject?>,
    private val bytes: MutableState<ByteArray?>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Emits its controls one after another with no layout wrapper, so they stack inside whatever
     * container the calling item provides.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
                Text(
                    if (receipts.value) "Accepted goods receipts" else "Batch inventory details",
                    style = MaterialTheme.typography.titleLarge,
                )
                // The label turns the filter value into words, for example "LOW_STOCK" becomes
                // "Clear low stock filter".
                if (filter.value.isNotBlank() && !receipts.value) {
                    TextButton(
                        onClick = { filter.value = ""; page.intValue = 0 },
                        content = { Text("Clear ${filter.value.replace('_', ' ').lowercase()} filter") },
                    )
                }
                OutlinedTextField(
                    query.value,
                    {
                        query.value = it
                        // A new query starts again from the first page.
                        page.intValue = 0
                    },
                    Modifier.fillMaxWidth(),
                    label = { Text(if (receipts.value) "Search receipt number, supplier or invoice" else "Search SKU, product, variant or batch") },
                    trailingIcon = {
                        Row {
                            IconButton(
                                {
                                    // The scan only starts when hasCamera returns true for this
                                    // error holder and context.
                                    if (error.hasCamera(context)) {
                                        focus.clearFocus(true)
                                        scope.launch {
                                            // The error is cleared before the lookup, and barcodes
                                            // are fetched only when canStock is true. Scanning
                                            // turns on only after the choices are stored, so a
                                            // failed lookup leaves it off and shows a classified
                                            // message instead.
                                            try { error.value = null; scanChoices.value = catchErpResult { if (canStock) vm.stockBarcodes() else emptyList() }; scanning.value = true }
                                            catch (failure: Exception) { error.value = classifyAndroidErpError(failure, vm.savedLanguage()) }
                                        }
                                    }
                                },
                                content = { Icon(Icons.Outlined.QrCodeScanner, "Scan barcode") },
                            )
                            // The clear icon appears only while there is text, and it also resets
                            // the page.
                            if (query.value.isNotBlank()) IconButton({ query.value = ""; page.intValue = 0 }, content = { Icon(Icons.Outlined.Clear, "Clear search text") })
                        }
                    },
                    singleLine = true,
                )
                // The records and the receipt mode are captured before the coroutine starts, so
                // the export uses what was on screen at the moment of the click.
                OutlinedButton(
                    onClick = {
                        exporting.value = true
                        val documents = records(result.value)
                        val exportingReceipts = receipts.value
                        scope.launch {
                            // Any failure, from the audit lookup or from building the file, shows
                            // the raw message and turns exporting off so the button works again.
                            try {
                                // Each row is a list of cells, with the header row first and then
                                // one row per record.
                                val report = buildList {
                                    if (exportingReceipts) {
                                        add(listOf("Receipt", "Supplier", "Invoice", "Received at"))
                                        // Receipt rows read four fields through customerText, in
                                        // the same order as the header.
                                        documents.forEach { receipt -> add(listOf("receiptNumber", "supplierName", "supplierInvoiceNumber", "receivedAt").map(receipt::customerText)) }
                                    } else {
                                        // Audit columns come from a separate metadata lookup keyed by batch id.
                                        val auditRows = records(vm.api("/api/v1/inventory/audit-metadata", "POST", JSONObject().put("targetType", "INVENTORY_STOCK_BATCH").put("targetIds", JSONArray(documents.map { it.getString("id") })))).associateBy { it.getString("id") }
                                        // These 15 headings must match the 11 batch fields plus
                                        // the 4 audit fields on the next line.
                                        add(listOf("SKU", "Product", "Variant", "Internal batch", "Supplier batch", "Supplier", "MRP", "Selling rate", "Purchase cost", "Available", "Expiry", "Created by", "Created at", "Modified by", "Last modified"))
                                        // A batch with no audit entry gets empty strings in its
                                        // four audit cells.
                                        documents.forEach { batch -> add(listOf("skuCode", "productName", "variantName", "internalBatchCode", "supplierBatchNumber", "supplierName", "mrp", "sellingPrice", "purchaseCost", "availableQuantity", "expiresOn").map(batch::customerText) + listOf("createdBy", "createdAt", "modifiedBy", "modifiedAt").map { field -> auditRows[batch.getString("id")]?.customerText(field).orEmpty() }) }
                                    }
                                }
                                // A byte-order mark is prepended, rows are joined with CRLF and
                                // cells with commas, and every cell goes through productCsvCell.
                                bytes.value = "\uFEFF${report.joinToString("\r\n") { cells -> cells.joinToString(",") { cell -> productCsvCell(cell) } }}".toByteArray()
                                // The page index starts at 0, so page 0 exports as
                                // batch-inventory-page-1.csv.
                                download.launch(if (exportingReceipts) "goods-receipts.csv" else "batch-inventory-page-${page.intValue + 1}.csv")
                            } catch (failure: Exception) { error.value = failure.message; exporting.value = false }
                        }
                    },
                    enabled = !busy.value && !exporting.value && records(result.value).isNotEmpty(),
                    content = { Text("Export CSV") },
                )
                ErrorNotice(error.value)
                notice.value?.let { Text(it) }
                // The progress bar shows while either busy or exporting is true.
                if (busy.value || exporting.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
