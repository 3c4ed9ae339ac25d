/*
 * Shows a paged, filterable list of inventory alerts loaded as JSON through the view model's api
 * call, and lets permitted users acknowledge single alerts. The screen keeps filter, page and
 * result state, and a launched effect reloads whenever the page or refresh counter changes. Each
 * row posts its acknowledgement and then calls back to bump the parent's refresh counter, which
 * reloads the current page.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Base path for both the list request and each alert's acknowledge request.
 */
private const val alertsApi = "/api/v1/inventory/alerts"
/**
 * The first value of each pair is sent as the type query parameter and the second is the label;
 * "ALL" is also the screen's starting type.
 */
private val alertTypes = listOf(
    "ALL" to "All alerts",
    "OUT_OF_STOCK" to "Out of stock",
    "LOW_STOCK" to "Low stock",
    "EXPIRY" to "Expiry",
    "DAMAGED" to "Damaged"
)

@Composable
fun InventoryAlertsScreen(vm: ErpViewModel, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("ALL") }
    var acknowledged by remember { mutableStateOf(false) }
    var page by remember { mutableIntStateOf(0) }
    // Counter whose only job is to restart the loading effect; incrementing it reloads even when
    // the page number stays the same.
    var refresh by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the empty-list notice stays hidden until the first load finishes.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed only on page and refresh, so editing the query, type or acknowledged flag does not
    // load by itself; their current values are read when the effect starts.
    LaunchedEffect(page, refresh) {
        busy = true
        error = null
        try {
            // For type LOW_STOCK, page 2 and acknowledged off, this asks for type=LOW_STOCK, the
            // encoded search text, includeAcknowledged=false, page=2 and 50 rows per page.
            val path = "$alertsApi?type=$type&q=${encode(query)}&includeAcknowledged=$acknowledged&page=$page&size=50"
            result = vm.api(path) as JSONObject
        } catch (e: CancellationException) {
            // A key change cancels the running load; rethrowing keeps that cancellation from being
            // shown as an error message.
            throw e
        } catch (e: Exception) {
            error = e.message
        } finally {
            // Runs on success, failure and cancellation, so the controls are enabled again after
            // every attempt.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Text("Inventory Alerts", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { refresh++ }, enabled = !busy) {
                Icon(Icons.Filled.Refresh, "Refresh")
            }
        }
        Entry("Search product, SKU or batch", query, { query = it }, enabled = !busy)
        CustomerChoice("Alert type", type, alertTypes, !busy) {
            // Returns to the first page, since the old page number may not exist under the new
            // filter.
            type = it
            page = 0
        }
        CustomerCheck("Show acknowledged", acknowledged, !busy) {
            acknowledged = it
            page = 0
        }
        ErpButton({
            // Resetting the page and bumping refresh together makes Search reload even when the
            // page is already 0.
            page = 0
            refresh++
        }, Modifier.fillMaxWidth(), !busy) {
            Text("Search")
        }
        ErrorNotice(error)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A missing result or missing "content" array gives an empty list rather than an
            // error.
            val rows = result?.optJSONArray("content")?.let { array ->
                List(array.length()) { array.getJSONObject(it) }
            } ?: emptyList()
            if (!busy && rows.isEmpty()) {
                item { Text("No alerts found", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Rows are keyed by their "key" field, which LazyColumn requires to be unique within
            // the list.
            items(rows, key = { customerText(it, "key") }) { row ->
                AlertRow(vm, row, !busy) { refresh++ }
            }
            // The pager appears only after a result exists; a missing "totalPages" is read as 0.
            result?.let {
                item {
                    CustomerPager(page, it.optInt("totalPages"), !busy) { value -> page = value }
                }
            }
        }
    }
}

@Composable
private fun AlertRow(vm: ErpViewModel, row: JSONObject, enabled: Boolean, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Failure message kept per row, so one row's error does not show on the others.
    var failure by remember { mutableStateOf<String?>(null) }
    Panel {
        Text(human(customerText(row, "type")), fontWeight = FontWeight.Bold)
        Text(customerText(row, "productName"), fontWeight = FontWeight.SemiBold)
        Text(customerText(row, "skuCode"), style = MaterialTheme.typography.bodySmall)
        CustomerValue("Quantity", customerText(row, "quantity"))
        CustomerValue("Level", customerText(row, "threshold"))
        CustomerValue("Unit", customerText(row, "unitCode"))
        customerText(row, "expiryDate").takeUnless { it.isBlank() }?.let { CustomerValue("Expiry", it) }
        if (row.optBoolean("acknowledged")) {
            Text("Acknowledged", style = MaterialTheme.typography.labelMedium)
        } else if ("INVENTORY_ALERT_ACKNOWLEDGE" in (vm.identity?.permissions ?: emptySet())) {
            OutlinedButton(onClick = {
                scope.launch {
                    try {
                        failure = null
                        // The key is encoded because it is placed inside the URL path.
                        vm.api("$alertsApi/${encode(customerText(row, "key"))}/acknowledge", "POST")
                    } catch (exception: Exception) {
                        // A failed POST shows its message and skips the refresh so the list keeps
                        // its current state.
                        failure = exception.message
                        return@launch
                    }
                    try {
                        // Triggers the parent's reload; any exception it throws is ignored, and
                        // the row keeps its current display.
                        changed()
                    } catch (_: Exception) {
                    }
                }
            }, enabled = enabled) {
                Text("Acknowledge")
            }
            // Shown under the button until the next attempt clears it.
            ErrorNotice(failure)
        }
    }
}
