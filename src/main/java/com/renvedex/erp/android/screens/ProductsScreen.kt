/*
 * Lists inventory products one search page at a time, fetching each product's SKUs in parallel,
 * and hosts the edit, delete, store-pricing and CSV-export flows. State lives in remembered
 * holders owned by this function; several are passed to item composables as holders, so those
 * items read and write the same values the screen shows. One LaunchedEffect keyed on query, page
 * and refresh does all loading, and other actions force a reload by bumping refresh. Dialogs are
 * driven by nullable targets: a non-null value shows its dialog, and setting it back to null
 * closes it.
 */
package com.renvedex.erp.android.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ProductsScreen(vm: ErpViewModel, back: () -> Unit) {
    // A null identity gives an empty permission list, so every permission check below fails.
    val identity = vm.identity
    val permissions = identity?.permissions.orEmpty()
    // Each holder is kept as well as its delegated var because the item composables take the State
    // object itself and can change it.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val pageState = remember { mutableIntStateOf(0) }
    var page by pageState
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    val productsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var products by productsState
    val summaryState = remember { mutableStateOf<JSONObject?>(null) }
    var summary by summaryState
    // Starts true so the empty-state row stays hidden until the first load finishes.
    val busyState = remember { mutableStateOf(true) }
    var busy by busyState
    val downloadingState = remember { mutableStateOf(false) }
    var downloading by downloadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val editorOpenState = remember { mutableStateOf(false) }
    var editorOpen by editorOpenState
    val editingProductState = remember { mutableStateOf<JSONObject?>(null) }
    var editingProduct by editingProductState
    var deleteTarget by remember { mutableStateOf<JSONObject?>(null) }
    var storePricing by remember { mutableStateOf<JSONObject?>(null) }
    var offerPricing by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val scanningState = remember { mutableStateOf(false) }
    // Holds export bytes waiting for the user to pick a destination; the creator callback consumes
    // them.
    val pendingCsvState = remember { mutableStateOf<ByteArray?>(null) }
    var pendingCsv by pendingCsvState
    val creator = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { target ->
        val bytes = pendingCsv
        // Cleared before the target check, so a cancelled picker (null target) also discards the
        // bytes.
        pendingCsv = null
        if (target != null && bytes != null) {
            scope.launch {
                downloading = true
                try {
                    withContext(Dispatchers.IO) {
                        context.contentResolver.openOutputStream(target)?.use { it.write(bytes) }
                    }
                    notice = "Product export saved."
                } catch (failure: CancellationException) {
                    // Cancellation is rethrown so a cancelled scope stops the coroutine instead of
                    // showing the cancellation as an error.
                    throw failure
                } catch (failure: Exception) {
                    error = failure.message
                } finally {
                    downloading = false
                }
            }
        }
    }

    // A change to any key cancels the running load and starts a new one, so only the latest query,
    // page or refresh fills the list.
    LaunchedEffect(query, page, refresh) {
        busy = true
        error = null
        // Products are cleared up front, so a failed load leaves the list empty rather than
        // showing stale rows.
        products = emptyList()
        try {
            // Acts as a debounce: typing again within 250 ms changes query, which cancels this run
            // before any request is sent.
            delay(250)
            val data = vm.api("/api/v1/read/inventory/products?q=${encode(query.trim())}&page=$page&size=10") as JSONObject
            // Past the last page: step back and let the effect reload.
            if (page > 0 && data.optInt("totalPages") <= page) {
                // Example: page 5 with totalPages 3 becomes page 2; with totalPages 0 it becomes 0
                // through coerceAtLeast. Changing page restarts the effect, and busy is then set
                // true again.
                page = (data.optInt("totalPages") - 1).coerceAtLeast(0)
                return@LaunchedEffect
            }

            // coroutineScope waits for every SKU request. If one fails, the others are cancelled
            // and the exception reaches the catch below, so products stays empty.
            products = coroutineScope {
                data.optJSONArray("content")?.objects().orEmpty().map { product ->
                    async {
                        product.apply {
                            // Mutates the product JSONObject in place, adding its SKU array under
                            // "skus" for the row and editor to read.
                            put("skus", vm.api("/api/v1/read/inventory/products/${encode(getString("id"))}/skus") as JSONArray)
                        }
                    }
                }.awaitAll()
            }

            // Set only after all SKUs arrive, so the pager appears together with a fully loaded
            // page.
            summary = data
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error = failure.message
            // Clearing summary hides the pager after a failed load.
            summary = null
        } finally {
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { navigationIcon() }
            Text("Products", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Incrementing refresh changes an effect key, forcing a reload with the same query and
            // page.
            IconButton(onClick = { refresh++ }, enabled = !busy && !downloading) { refreshIcon() }
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { AddProductItem(permissions, busyState, editingProductState, editorOpenState) }
            item { summaryRow(summaryState) }
            item {
                ProductsHeaderItem(
                    scope, vm, creator, queryState, pageState, focus, context, scanningState, errorState,
                    refreshState, downloadingState, productsState, pendingCsvState, busyState
                ).invoke(this)
            }
            item { ProductsErrorItem(errorState, noticeState, busyState, downloadingState).invoke(this) }
            // Shown only after a finished, error-free load returns nothing, not while loading or
            // when an error is shown.
            if (!busy && error == null && products.isEmpty()) item { emptyState("No products found.") }
            // Rows are keyed by product id; LazyColumn requires keys to be unique within the list.
            items(products, key = { it.getString("id") }) { product ->
                productRow(
                    vm = vm,
                    product = product,
                    permissions = permissions,
                    onEdit = {
                        editingProduct = it
                        editorOpen = true
                    },
                    onDelete = { deleteTarget = it }
                )
            }
            // No pager when the result is empty or until a load succeeds.
            summary?.takeIf { it.optInt("totalElements") > 0 }?.let { data ->
                item { ProductsScreenPageItem(data, pageState, productsState, busyState) }
            }
        }
    }
    if (editorOpen) {
        // The first callback closes the editor and reloads. The second runs after a save, showing
        // its message and optionally offering pricing.
        ProductEditor(vm, editingProduct, {
            editorOpen = false
            refresh++
        }, { product, openPricing, message ->
            editorOpen = false
            notice = message
            refresh++
            if (openPricing && permissions.contains("INVENTORY_STORE_PRICING_VIEW")) {
                offerPricing = product.optJSONArray("skus")?.objects()?.firstOrNull()
            }
        })
    }
    deleteTarget?.let { target ->
        val id = target.getString("id")
        // Deletion goes through the shared confirm dialog as a DELETE call with no reason. On
        // success it closes, reloads the list and shows a notice.
        ProductConfirm(
            vm = vm,
            title = "Delete product",
            message = "Delete ${customerText(target, "productName")} and its SKUs from the active catalogue? Historical records remain available.",
            path = "/api/v1/inventory/products/${encode(id)}",
            method = "DELETE",
            needsReason = false,
            close = { deleteTarget = null },
            done = {
                deleteTarget = null
                refresh++
                notice = "Product removed from active catalogue."
            }
        )
    }
    // Confirming moves the offer into storePricing and clears the offer, so the pricing editor
    // replaces this prompt.
    offerPricing?.let { offer ->
        AlertDialog(
            onDismissRequest = { offerPricing = null },
            confirmButton = {
                TextButton(onClick = {
                    storePricing = offer
                    offerPricing = null
                }) { Text("Set store pricing") }
            },
            dismissButton = { TextButton(onClick = { offerPricing = null }) { Text("Not now") } },
            title = { Text("Store pricing") },
            text = { Text("Set store prices for this product now?") }
        )
    }
    // Both callbacks close the pricing editor; only the completion callback sets the saved notice,
    // and no reload is triggered.
    storePricing?.let { target ->
        ProductStorePricing(vm, target, { storePricing = null }) {
            storePricing = null
            notice = "Store pricing saved."
        }
    }
}
