package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import org.json.JSONObject

/**
 * A module with no screen of its own (Stock Audit Report): its catalog endpoints, the records of
 * the chosen one with their pages, and a record's details.
 */
@Composable
fun EndpointScreen(title: String, vm: ErpViewModel, back: () -> Unit) {
    val context = LocalContext.current
    // Rebuilt only when the identity changes. With no identity the permission list is empty, and
    // the catalog gets no permissions to check against.
    val endpoints = remember(vm.identity) { ScreenCatalog(context).endpoints(title, vm.identity?.permissions.orEmpty()) }
    val showSections = remember { mutableStateOf(true) }
    val selected = remember { mutableStateOf<Endpoint?>(null) }
    val action = remember { mutableStateOf<Endpoint?>(null) }
    val filters = remember { mutableStateOf(JSONObject()) }
    val data = remember { mutableStateOf<Any?>(null) }
    val record = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Runs on each new selection. Filters are reset to the endpoint's query defaults before
    // loading, so filters and paging from the previous endpoint never carry over. A null selection
    // loads nothing.
    LaunchedEffect(selected.value) { selected.value?.let { filters.value = defaults(it.query); loadData(scope, selected, loading, vm, message, data, record, filters) } }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(back) { backIcon() }; Text(title, style = MaterialTheme.typography.titleLarge) }
        ErrorNotice(message.value)
        val current = selected.value
        // While sections are hidden and an endpoint is chosen, only a button labelled with it
        // remains, and pressing it shows the list again.
        if (showSections.value || current == null) EndpointListContent(endpoints, showSections, selected, action)
        else ErpButton({ showSections.value = true }, Modifier.fillMaxWidth()) { Text(current.label) }
        val rows = records(data.value)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(rows) { row -> RecordCard(row) { selectRecord(row, record) } }
            item { PageControls(filters, selected, scope, message, data, record, vm, rows, loading)(this) }
        }
    }
    // The details dialog is open whenever a record is set. Dismissing or Close clears it, and
    // RecordDetails may swap in another record.
    record.value?.let { row ->
        AlertDialog(onDismissRequest = { record.value = null }, confirmButton = { ErpButton({ record.value = null }) { Text("Close") } }, title = { Text(recordTitle(row)) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { RecordDetails(row) { record.value = it } } })
    }
    // The sheet closes on any result. Only a JSON object result becomes the shown record.
    action.value?.let { endpoint -> ActionSheet(endpoint, vm, null, record.value, { action.value = null }) { result -> action.value = null; (result as? JSONObject)?.let { record.value = it } } }
}
