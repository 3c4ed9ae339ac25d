/*
 * Shows a paged inventory report: it loads one page of fifty rows from the reports endpoint,
 * filtered by the chosen view and search text, then shows summary metrics, a card per SKU and a
 * pager. All screen state is held in remembered Compose state. A new load starts whenever the page
 * number or a refresh counter changes, and the controls are disabled while a load runs.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.renvedex.erp.designsystem.retailOrange

import kotlin.coroutines.cancellation.CancellationException

import org.json.JSONObject

private const val intelligenceApi = "/api/v1/reports/inventory-intelligence"
/**
 * The first value of each pair is sent as the view query parameter; the second is the label shown
 * to the user.
 */
private val inventoryViews = listOf("ALL" to "All inventory", "DEAD" to "Dead SKUs", "FAST" to "Fast SKUs")

@Composable
fun InventoryIntelligenceScreen(vm: ErpViewModel, back: () -> Unit) {
  var query by remember { mutableStateOf("") }
  // The selected view and the search text are read only when the effect runs, so changing them
  // alone does not start a new load.
  var view by remember { mutableStateOf("ALL") }
  var page by remember { mutableIntStateOf(0) }
  // Refresh counter: incrementing it restarts the effect even when the page number stays the same.
  var refresh by remember { mutableIntStateOf(0) }
  var report by remember { mutableStateOf<JSONObject?>(null) }
  // Starts true so the first frame shows the progress bar rather than the empty-list message.
  var busy by remember { mutableStateOf(true) }
  var error by remember { mutableStateOf<String?>(null) }
  // Changing a key cancels the running load and starts a new one with the current view and query.
  LaunchedEffect(page, refresh) {
    // The previous report stays on screen while the new page loads; only the error is cleared.
    busy = true; error = null
    try {
      // A response that is not a JSON object fails the cast, and the general catch shows that
      // failure as an error.
      report = vm.api("$intelligenceApi?view=$view&q=${query.encode()}&page=$page&size=50") as JSONObject
    } catch (e: CancellationException) {
      // Rethrown so that a load cancelled by a key change is not shown as an error.
      throw e
    } catch (e: Exception) {
      error = e.message
    } finally {
      busy = false
    }
  }
  Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }; Text("Inventory Intelligence", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
      // Reloads the current page with the current filters.
      IconButton({ refresh++ }, enabled = !busy) { Icon(Icons.Filled.Refresh, "Refresh") }
    }
    Entry("Search product, SKU or barcode", query, { query = it }, enabled = !busy)
    // Choosing a view resets to the first page; if the page was already 0, this alone does not
    // reload.
    CustomerChoice("Inventory view", view, inventoryViews, !busy, { view = it; page = 0 })
    // Resets to page 0 and bumps the counter, so a new search always loads from the first page.
    ErpButton({ page = 0; refresh++ }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Refresh intelligence") }
    Spacer(Modifier.height(10.dp))
    report?.let { totals ->
      Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        IntelligenceMetric("Available", customerText(totals, "totalAvailable"), Modifier.width(116.dp))
        IntelligenceMetric("Valuation", money(totals.opt("totalValuation")), Modifier.width(116.dp))
        // optLong yields 0 when the field is missing.
        IntelligenceMetric("Dead SKUs", totals.optLong("deadSkuCount").toString(), Modifier.width(116.dp))
        IntelligenceMetric("Fast SKUs", totals.optLong("fastSkuCount").toString(), Modifier.width(116.dp))
        IntelligenceMetric("Damaged / expired", "${customerText(totals, "damagedQuantity")} / ${customerText(totals, "expiredQuantity")}", Modifier.width(116.dp))
      }
    }
    ErrorNotice(error)
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Turns the "content" array into a list of row objects; when there is no report or no array,
    // the list is empty.
    val items = report?.optJSONArray("content")?.let { array -> List(array.length()) { array.getJSONObject(it) } } ?: listOf()
    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      if (!busy && items.isEmpty()) item { Text("No inventory found") }
      // skuId is the item key, and Compose requires each key in the list to be unique.
      items(items, key = { customerText(it, "skuId") }) { row -> Panel {
        Text(customerText(row, "productName"), fontWeight = FontWeight.Bold)
        Text("${customerText(row, "skuCode")} · ${customerText(row, "unitCode")}", style = MaterialTheme.typography.bodySmall)
        CustomerValue("Class", human(customerText(row, "classification")))
        CustomerValue("Available", customerText(row, "availableQuantity"))
        CustomerValue("Value", money(row.opt("stockValue")))
        CustomerValue("Last sold", customerText(row, "lastSoldAt").ifBlank { "Never" })
        CustomerValue("Sold 30 days", customerText(row, "soldLast30Days"))
      } }
      // The pager is added only after a report exists. Choosing a page changes the effect key,
      // which loads that page. A missing totalPages reads as 0.
      report?.let { item { CustomerPager(page, it.optInt("totalPages"), !busy) { page = it } } }
    }
  }
}

@Composable
private fun IntelligenceMetric(label: String, value: String, modifier: Modifier) {
  Panel(modifier.heightIn(min = 76.dp)) {
    // A fixed-height label box keeps the values in line across cards whose labels differ in
    // length.
    Box(Modifier.height(24.dp), contentAlignment = Alignment.TopStart) {
      Text(label, style = MaterialTheme.typography.bodySmall)
    }
    Text(
      value,
      color = retailOrange,
      fontWeight = FontWeight.ExtraBold,
      maxLines = 1,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
