package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Barcode mappings and the unknown-barcode queue, a cursor page at a time; it joins the barcode
 * dialogs and list fragments of this package.
 */
@Composable
fun BarcodesScreen(vm: ErpViewModel, back: () -> Unit) {
    val permissions = vm.identity?.permissions.orEmpty()
    val tab = remember { mutableStateOf("MAPPINGS") }
    val query = remember { mutableStateOf("") }
    // null or blank: the first page.
    val cursor = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val scanning = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var page by remember { mutableStateOf(JSONObject()) }
    var mapping by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    val resolving = remember { mutableStateOf<JSONObject?>(null) }
    val dismissing = remember { mutableStateOf<JSONObject?>(null) }
    val focus = LocalFocusManager.current
    val context = LocalContext.current

    LaunchedEffect(tab.value, query.value, cursor.value, reload.intValue) {
        busy.value = true
        error.value = null
        try {
            delay(250)
            val next = cursor.value?.takeIf { it.isNotBlank() }
            val data = vm.api(
                "/api/v1/barcodes/${if (tab.value == "MAPPINGS") "mappings" else "unknown"}?q=${encode(query.value.trim())}&size=20" +
                    next?.let { "&cursor=${encode(it)}" }.orEmpty(),
            )
            page = data as? JSONObject ?: JSONObject()
            // A further page is added below the rows already shown.
            rows = if (next == null) records(data) else rows + records(data)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = failure.message
        } finally {
            busy.value = false
        }
    }
    val changed = { cursor.value = null; refresh(reload) }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(back) { navigationIcon() }
            Text("Barcodes", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton({ cursor.value = null; refresh(reload) }, enabled = !busy.value) { refreshIcon() }
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("MAPPINGS" to "Mappings", "UNKNOWN" to "Unknown queue").forEach { (key, label) ->
                        TextButton({ tab.value = key; cursor.value = null }, enabled = tab.value != key) { Text(label) }
                    }
                }
                OutlinedTextField(
                    query.value,
                    { query.value = it; cursor.value = null },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Barcode, SKU or product") },
                    trailingIcon = { BarcodesScreenScanButton(focus, context, scanning, error, query, cursor, reload) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ mapping = true }) { Text("Map barcode") }
                    OutlinedButton({ reporting = true }) { Text("Report unknown") }
                }
                ErrorNotice(error.value)
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (!busy.value && error.value == null && rows.isEmpty()) item { PanelItem(tab) }
            if (tab.value == "MAPPINGS") {
                items(rows.size, { rows[it].getString("id") }) { BarcodeMappingItem(rows, vm, permissions, reload).invoke(this, it) }
            } else {
                items(rows.size, { rows[it].getString("id") }) { BarcodesPanelItem(rows, permissions, resolving, dismissing).invoke(this, it) }
            }
            if (page.customerText("nextCursor").isNotBlank()) item { LoadMoreItem(page, cursor, busy).invoke(this) }
        }
    }
    if (mapping) BarcodeMapDialog(vm, null, { mapping = false }) { mapping = false; changed() }
    if (reporting) UnknownBarcodeDialog(vm, { reporting = false }) { reporting = false; changed() }
    resolving.value?.let { row -> BarcodeMapDialog(vm, row, { resolving.value = null }) { resolving.value = null; changed() } }
    dismissing.value?.let { row -> UnknownDismissDialog(vm, row, { dismissing.value = null }) { dismissing.value = null; changed() } }
}

/** One barcode mapping: what it maps to, and its edit and deactivate actions. */
@Composable
internal fun BarcodeMappingRow(vm: ErpViewModel, mapping: JSONObject, permissions: Set<String>, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    val deactivate = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val active = mapping.optBoolean("active", true)
    Panel {
        Text(mapping.customerText("barcodeValue"), fontWeight = FontWeight.Bold)
        Text("${mapping.customerText("productName")} · ${mapping.customerText("skuCode")} · ${mapping.customerText("internalBatchCode")}")
        CustomerValue("Format", mapping.customerText("barcodeType"))
        CustomerValue("Base quantity", stockNumber(mapping.opt("conversionQuantity")))
        Text(listOfNotNull("Primary".takeIf { mapping.optBoolean("primaryBarcode") }, if (active) "Active" else "Inactive").joinToString(" · "))
        ErrorNotice(error.value)
        if (active) Row {
            TextButton({ editing = true }) { Text("Edit") }
            TextButton({ deactivate.value = true }) { Text("Deactivate") }
        }
    }
    if (editing) BarcodeEditDialog(vm, mapping, { editing = false }) { editing = false; changed() }
    if (deactivate.value) {
        AlertDialog(
            onDismissRequest = { deactivate.value = false },
            confirmButton = { DeactivateMappingButton(scope, vm, changed, mapping, deactivate, error)() },
            dismissButton = { TextButton({ deactivate.value = false }) { Text("Cancel") } },
            title = { Text("Deactivate barcode") },
            text = { Text("Scans of ${mapping.customerText("barcodeValue")} will no longer find this SKU.") },
        )
    }
}

/** Sends one change and reloads the list, or shows why it failed. */
internal fun CoroutineScope.mutate(vm: ErpViewModel, changed: () -> Unit, error: MutableState<String?>, path: String, method: String) {
    launch {
        try {
            error.value = null
            vm.api(path, method)
            changed()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = failure.message
        }
    }
}
