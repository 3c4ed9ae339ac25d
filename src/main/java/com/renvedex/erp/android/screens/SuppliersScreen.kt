/*
 * Shows a searchable, paged list of suppliers loaded from the inventory API, with create, edit,
 * delete and CSV export. SuppliersScreen keeps all screen state in remembered Compose state.
 * Incrementing reloadKey reruns the load effect. Each successful save or delete first patches the
 * local list and then bumps reloadKey, so the server's copy replaces the patched one.
 * SupplierEditor collects field text in a state map, turns it into a request body through
 * supplierBody, and passes the server's reply back through done. The export launcher's callback
 * takes the bytes held in pendingCsv, clears them, and writes them to the picked document.
 */
package com.renvedex.erp.android.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Entry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SuppliersScreen(vm: ErpViewModel, back: () -> Unit) {
    val suppliers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(0) }
    // Bumping reloadKey restarts the load effect below. busy starts true so the first frame shows
    // loading rather than the empty-list item.
    val reloadKey = remember { mutableIntStateOf(0) }; val busy = remember { mutableStateOf(true) }
    val exportBusy = remember { mutableStateOf(false) }; val loaded = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }; val notice = remember { mutableStateOf<String?>(null) }
    val editor = remember { mutableStateOf(false) }; val editing = remember { mutableStateOf<JSONObject?>(null) }
    val deleting = remember { mutableStateOf<JSONObject?>(null) }; val pendingCsv = remember { mutableStateOf<ByteArray?>(null) }
    val listState = rememberLazyListState()
    val allSuppliers = suppliers.value
    // Recomputed on every recomposition from the full list and the current query, so typing
    // filters instantly without a fetch.
    val filtered = allSuppliers.filter { supplierMatches(it, query.value) }
    // Ceiling division with a floor of one page. For 31 matches, (31 + 14) / 15 = 3 pages. For 0
    // matches, the result 0 is raised to 1 so pages - 1 never becomes -1.
    val perPage = 15; val pages = ((filtered.size + perPage - 1) / perPage).coerceAtLeast(1)
    // Clamps a stale page after the filter shrinks the list. For example, page 2 with 10 matches
    // gives pages 1 and safePage 0.
    val safePage = page.intValue.coerceAtMost(pages - 1)
    // With safePage 1, this drops 15 entries and takes the next 15, which are matches 16 to 30.
    val visible = filtered.drop(safePage * perPage).take(perPage)
    // Without an identity the permission set is empty, so the create button stays hidden.
    val permissions = vm.identity?.permissions.orEmpty()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val payload = pendingCsv.value; pendingCsv.value = null
        if (uri != null && payload != null) {
            // Write the prepared CSV into the document the user picked
            scope.launch { runSupplierDownload(context, uri, payload, notice, errorMessage, exportBusy) }
        } else {
            // When the picker is cancelled or nothing was prepared, release the export flag so
            // refresh and export become usable again.
            exportBusy.value = false
        }
    }
    // Runs on first composition and again on each reloadKey change, cancelling any load still in
    // flight.
    LaunchedEffect(reloadKey.intValue) {
        busy.value = true
        errorMessage.value = null
        try {
            suppliers.value = records(vm.api("/api/v1/inventory/suppliers"))
            loaded.value = true
        } catch (e: CancellationException) {
            // Rethrown so a superseded load simply stops instead of reporting an error.
            throw e
        } catch (e: Exception) {
            // On failure the previously loaded list stays on screen under the error.
            errorMessage.value = e.message ?: "Unable to load suppliers."
        } finally {
            busy.value = false
        }
    }
    // Writes the clamped index back, so later next/previous steps start from a valid page.
    LaunchedEffect(pages) { page.intValue = safePage }
    // Jumps back to the top whenever a different page is shown.
    LaunchedEffect(safePage) { listState.scrollToItem(0) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // Refresh is disabled while loading or exporting, so a reload cannot start over either
        // one.
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(back){Icon(Icons.AutoMirrored.Filled.ArrowBack,null)} ; Text("Suppliers", Modifier.weight(1f), style=MaterialTheme.typography.titleLarge); IconButton({reloadKey.intValue++},enabled=!busy.value&&!exportBusy.value){Icon(Icons.Filled.Refresh,null)} }
        LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { if("SUPPLIER_CREATE" in permissions) Button(onClick={editing.value=null;editor.value=true},enabled=!busy.value){Icon(Icons.Filled.Add,null);Spacer(Modifier.width(6.dp));Text("Add supplier")} }
            item { SuppliersStatsRow(loaded, suppliers) }
            // The toolbar holds the search box and the CSV export with audit metadata.
            item { SuppliersToolbarItem(scope, vm, exportLauncher, query, page, exportBusy, errorMessage, suppliers, pendingCsv, busy) }
            item { SuppliersStatusItem(errorMessage, notice, busy, exportBusy) }
            // The empty item appears only after a load has finished without error and nothing
            // matches the query.
            if (!busy.value && errorMessage.value == null && filtered.isEmpty()) item{ SuppliersEmptyItem(suppliers) }
            // Keying by supplier id keeps each row's identity stable across paging and reloads.
            // SuppliersItemContent returns a lambda, which is invoked here with the item scope and
            // index.
            items(visible.size, key={visible[it].getString("id")}) { i -> SuppliersItemContent(visible, permissions, editing, editor, busy, deleting)(this, i) }
            // Paging controls are shown only when at least one supplier matches.
            if (filtered.isNotEmpty()) item { SupplierPagingItem(safePage, visible, filtered, pages, busy, page) }
        }
    }
    // editing.value is read inside the callback to tell create from edit: a created supplier is
    // appended, an edited one is replaced by matching id, and then a reload follows.
    if (editor.value) SupplierEditor(vm, editing.value,{editor.value=false},{saved-> editor.value=false;notice.value=if(editing.value==null)"Supplier created." else "Supplier updated.";suppliers.value=if(editing.value==null)suppliers.value+saved else suppliers.value.map{if(it.getString("id")==saved.getString("id"))saved else it};reloadKey.intValue++})
    // The supplier id is encoded into the DELETE path. On success the row is removed locally
    // before the reload confirms it.
    deleting.value?.let { supplier ->
        ProductConfirm(vm,"Delete supplier","Delete ${customerText(supplier,"name")}? It will be deactivated so purchase history stays intact.","/api/v1/inventory/suppliers/${supplier.getString("id").encode()}","DELETE",false,{deleting.value=null},{deleting.value=null;suppliers.value=suppliers.value.filterNot{it.getString("id")==supplier.getString("id")};reloadKey.intValue++;notice.value="Supplier deleted from active records."})
    }
}

@Composable
private fun SupplierEditor(vm: ErpViewModel, supplier: JSONObject?, close: () -> Unit, done: (JSONObject) -> Unit) {
    // remember has no keys, so the map is seeded only once, when the editor is first composed.
    val values = remember {
        mutableStateMapOf<String, String>().apply {
            // Only the key of each supplierFields entry is needed here; labels and limits are used
            // when the fields are drawn.
            for ((key) in supplierFields) {
                val text = supplier?.let { customerText(it, key) }.orEmpty()
                // Blank payment terms start at zero days
                put(key, text.ifBlank { if (key == "paymentTermsDays") "0" else "" })
            }
        }
    }
    val busy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    CustomerModal(if (supplier == null) "Add supplier" else "Edit supplier", busy.value, close, {
        Column(Modifier.fillMaxWidth()) {
            ErrorNotice(errorMessage.value)
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(close, enabled = !busy.value) { Text("Cancel") }
                ErpButton({
                    errorMessage.value = null
                    // supplierBody reports invalid input by throwing IllegalArgumentException. Its
                    // message is shown and no request is sent.
                    val body = try { supplierBody(values.toMap()) } catch (e: IllegalArgumentException) { errorMessage.value = e.message; null }
                    if (body != null) {
                        busy.value = true
                        scope.launch {
                            try {
                                // A new supplier is POSTed to the collection. An existing one is
                                // PUT to its encoded id path.
                                val saved = if (supplier == null) vm.api("/api/v1/inventory/suppliers", "POST", body)
                                else vm.api("/api/v1/inventory/suppliers/${supplier.getString("id").encode()}", "PUT", body)
                                // The reply must be a JSONObject, because done hands it to the
                                // list patching in SuppliersScreen.
                                done(saved as JSONObject)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                errorMessage.value = e.message ?: "Unable to save supplier."
                            } finally {
                                // busy is reset in every outcome, including after done has already
                                // run.
                                busy.value = false
                            }
                        }
                    }
                }, enabled = !busy.value) { Text(if (supplier == null) "Create" else "Save") }
            }
        }
    }) {
        // The code field is read-only. A new supplier shows a placeholder instead of a value.
        Entry("Supplier code", supplier?.let { customerText(it, "code") } ?: "Generated automatically", {}, enabled = false)
        for ((key, label, max) in supplierFields) {
            // Each input is cut to its field's max length as the user types.
            Entry(label, values[key] ?: "", { values[key] = it.take(max) }, enabled = !busy.value)
        }
    }
}
