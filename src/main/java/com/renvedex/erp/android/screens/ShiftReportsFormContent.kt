/*
 * Renders the shift report search form in Compose and loads the matching Z reports. The class
 * holds MutableState handles supplied by its caller and reads and writes through them. Content
 * lays out the date range, the store dropdown, the cashier and terminal filters and the search
 * button. The store choice is kept as "ACTIVE", "ALL" or a store id, and both the button label and
 * the menu read and write that same value. Searching launches loadShiftReports, which updates
 * busy, error, loaded, reports and stores in place.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Primary

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

private class ShiftReportsFormContent(
    private val scope: CoroutineScope,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val store: MutableState<String>,
    private val cashier: MutableState<String>,
    private val terminal: MutableState<String>,
    private val vm: ErpViewModel,
    private val busy: MutableState<Boolean>,
    private val storeMenu: MutableState<Boolean>,
    private val stores: MutableState<List<JSONObject>>,
    private val error: MutableState<String>,
    private val loaded: MutableState<Boolean>,
    private val reports: MutableState<List<JSONObject>>
) {
    /**
     * As an extension on ColumnScope, its children are placed directly into the caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each date field takes weight 1f, so the pair splits the row equally, and both are
            // disabled while a search runs.
            ReportDate("From", from.value, !busy.value, Modifier.weight(1f)) { from.value = it }
            ReportDate("To", to.value, !busy.value, Modifier.weight(1f)) { to.value = it }
        }
        Text("Store scope", style = MaterialTheme.typography.labelMedium)
        Box {
            // A click only sets storeMenu, which expands the DropdownMenu below, and the label is
            // computed from the current store value.
            OutlinedButton(onClick = { storeMenu.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { ShiftReportsStoreButtonContent(vm, store, stores) }
            // Dismissing the menu without picking an item closes it and leaves store unchanged.
            DropdownMenu(expanded = storeMenu.value, onDismissRequest = { storeMenu.value = false }) {
                ShiftReportsStoreMenuContent(store, vm, storeMenu, stores)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { Entry("Cashier name", cashier.value, { cashier.value = it }, enabled = !busy.value) }
            Box(Modifier.weight(1f)) { Entry("Terminal code", terminal.value, { terminal.value = it }, enabled = !busy.value) }
        }
        Primary(
            if (busy.value) "Searching…" else "Search reports",
            enabled = !busy.value,
            onClick = remember(scope, from, to, store, cashier, terminal, vm) {
                {
                    // The remember keys are the state holders rather than their values, so this
                    // one lambda reads the current filters when clicked. Each click launches its
                    // own coroutine in scope.
                    scope.launch {
                        loadShiftReports(vm, busy, error, loaded, reports, from, to, store, cashier, terminal, stores)
                    }
                }
            }
        )
    }
}

/**
 * The label of the store button: "Active store", "All authorized stores" or the chosen store's name.
 */
@Composable
private fun ShiftReportsStoreButtonContent(vm: ErpViewModel, store: MutableState<String>, stores: MutableState<List<JSONObject>>) {
    // For any other value, the id is looked up in the loaded stores. If there is no match, for
    // example "17" before stores is filled, the raw id is shown.
    Text(
        when (store.value) {
            "ACTIVE" -> vm.identity?.store?.let { "Active store ($it)" } ?: "Active store"
            "ALL" -> "All authorized stores"
            else -> stores.value.firstOrNull { it.optString("id") == store.value }?.optString("name") ?: store.value
        }
    )
}

/**
 * Lists the two fixed scopes, then one item per entry in stores. Each item writes its sentinel or
 * id to store and closes the menu.
 */
@Composable
private fun ShiftReportsStoreMenuContent(store: MutableState<String>, vm: ErpViewModel, storeMenu: MutableState<Boolean>, stores: MutableState<List<JSONObject>>) {
    DropdownMenuItem(text = { Text("Active store") }, onClick = { store.value = "ACTIVE"; storeMenu.value = false })
    DropdownMenuItem(text = { Text("All authorized stores") }, onClick = { store.value = "ALL"; storeMenu.value = false })
    stores.value.forEach { row ->
        DropdownMenuItem(text = { Text(row.optString("name")) }, onClick = { store.value = row.optString("id"); storeMenu.value = false })
    }
}

/**
 * Loads the authorized stores and the Z reports for the form's filters; a bad date range fails in
 * shiftReportsPath before any call. An empty error means none.
 */
private suspend fun loadShiftReports(
    vm: ErpViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    loaded: MutableState<Boolean>,
    reports: MutableState<List<JSONObject>>,
    from: MutableState<String>,
    to: MutableState<String>,
    store: MutableState<String>,
    cashier: MutableState<String>,
    terminal: MutableState<String>,
    stores: MutableState<List<JSONObject>>
) {
    // Stale results, errors and the loaded flag are cleared before any request, so none of them
    // show during the search.
    busy.value = true; error.value = ""; loaded.value = false
    reports.value = emptyList()
    try {
        // The path is built first, so a throw here skips both API calls and only sets error.
        val path = shiftReportsPath(from.value, to.value, store.value, cashier.value, terminal.value)
        stores.value = records(vm.api("/api/v1/auth/authorized-stores?permission=POS_Z_REPORT_VIEW"))
        // The cast expects an object response, and a missing "reports" array yields an empty list.
        // Any other result throws here and is reported through error.
        reports.value = (vm.api(path) as JSONObject).optJSONArray("reports")?.objects() ?: emptyList()
        // Set only after both calls succeed, so an empty list with loaded true means the search
        // found nothing.
        loaded.value = true
    } catch (exception: CancellationException) {
        // Cancellation is rethrown instead of being reported as a load error, and finally still
        // clears busy.
        throw exception
    } catch (exception: Exception) {
        // The fallback text is used when the exception carries no message.
        error.value = exception.message ?: "Unable to load shift reports."
    } finally {
        busy.value = false
    }
}
