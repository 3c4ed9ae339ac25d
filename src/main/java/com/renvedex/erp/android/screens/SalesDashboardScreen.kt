/*
 * Shows a sales dashboard for a chosen date range and store, with tabs for KPIs, performance and
 * paged invoice or return evidence. Period, dates, store and tab live in remembered state, and two
 * LaunchedEffects turn them into API calls: one always loads the dashboard, the other loads
 * evidence only for the last two tabs. The two loads share one error slot, and the controls are
 * disabled while either runs. The store list offered for scoping comes from the loaded dashboard
 * itself, so it appears only after the first successful load.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel

import java.time.LocalDate
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/**
 * The evidence endpoints are built by appending a suffix to this path, so both share its query
 * string.
 */
private const val salesDashboardApi = "/api/v1/reports/sales-dashboard"
/**
 * Pairs are request code to label; CUSTOM is the only code that leaves the dates to the user.
 */
private val salesPeriods = listOf("TODAY" to "Today", "YESTERDAY" to "Yesterday", "LAST_7" to "Last 7 days", "MONTH" to "This month", "CUSTOM" to "Custom dates")

@Composable
fun SalesDashboardScreen(vm: ErpViewModel, back: () -> Unit) {
    // today is read once when the screen enters composition, so every period is computed from that
    // day for as long as the screen stays open.
    val today = remember { LocalDate.now() }; var period by remember { mutableStateOf("TODAY") }
    var from by remember { mutableStateOf(today.toString()) }; var to by remember { mutableStateOf(today.toString()) }
    // An empty storeId means no store filter; refresh is a counter whose only job is to change an
    // effect key.
    var storeId by remember { mutableStateOf("") }; var tab by remember { mutableIntStateOf(0) }; var refresh by remember { mutableIntStateOf(0) }
    var dashboard by remember { mutableStateOf<JSONObject?>(null) }; var evidence by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }; var dashboardBusy by remember { mutableStateOf(true) }; var evidenceBusy by remember { mutableStateOf(false) }
    // Busy while either load runs.
    val busy = dashboardBusy || evidenceBusy
    // Example: from and to set to the same day with no store gives just the two date parameters;
    // picking a store adds a third.
    val query = "?from=${encode(from)}&to=${encode(to)}" + if (storeId.isBlank()) "" else "&storeId=${encode(storeId)}"
    // A custom date still being typed starts no load.
    val datesTyped = runCatching { LocalDate.parse(from); LocalDate.parse(to) }.isSuccess
    // A change to any key cancels the running load and starts a new one. CancellationException is
    // rethrown so a cancelled load ends quietly instead of becoming an error, and a non-object
    // reply fails the cast and shows its message. On failure the last dashboard is kept.
    LaunchedEffect(from, to, storeId, refresh) { if (!datesTyped) return@LaunchedEffect; dashboardBusy = true; error = null; try { dashboard = vm.api("$salesDashboardApi$query") as JSONObject } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { error = cause.message } finally { dashboardBusy = false } }
    // Only the Invoices and Returns tabs load paged evidence
    LaunchedEffect(tab, from, to, storeId, refresh) { if (tab !in 2..3) { evidence = null; return@LaunchedEffect }; if (!datesTyped) return@LaunchedEffect; evidenceBusy = true; error = null; try { val endpoint = if (tab == 2) "/drilldown" else "/returns"; evidence = vm.api("$salesDashboardApi$endpoint$query&page=0&size=25") as JSONObject } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { error = cause.message } finally { evidenceBusy = false } }
    // Re-parsed only when a new dashboard object arrives, not on every recomposition.
    val stores = remember(dashboard) { dashboard?.optJSONArray("stores")?.asObjects().orEmpty() }
    // The blank id stays first for the unfiltered scope; a store with a blank name is labelled by
    // its code.
    val storeItems = listOf("" to "All authorized stores") + stores.map { it.customerText("id") to it.customerText("name").ifBlank { it.customerText("code") } }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // Incrementing refresh reruns the dashboard load and, on tabs 2 and 3, the evidence load
        // too.
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(back) { Icon(Icons.AutoMirrored.Default.ArrowBack, "Back") }; Text("Sales Dashboard", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f)); IconButton({ refresh++ }, enabled = !busy) { Icon(Icons.Default.Refresh, "Refresh") } }
        // LAST_7 spans today minus 6 through today, seven days inclusive; MONTH starts on day 1,
        // so on the 15th it covers 15 days. CUSTOM keeps the current dates, which the fields below
        // then edit.
        CustomerChoice("Period", period, salesPeriods, !busy) { period = it; val start: LocalDate; val end: LocalDate; when (it) { "TODAY" -> { start = today; end = today }; "YESTERDAY" -> { start = today.minusDays(1); end = start }; "LAST_7" -> { start = today.minusDays(6); end = today }; "MONTH" -> { start = today.withDayOfMonth(1); end = today }; else -> { start = today; end = today } }; if (it != "CUSTOM") { from = start.toString(); to = end.toString() } }
        // While a typed date does not parse, datesTyped is false and no load starts.
        if (period == "CUSTOM") { Entry("From (YYYY-MM-DD)", from, { from = it }, enabled = !busy); Entry("To (YYYY-MM-DD)", to, { to = it }, enabled = !busy) }
        CustomerChoice("Store scope", storeId, storeItems, !busy) { storeId = it }
        // Uses the storeName returned by the server, falling back to a generic label when no
        // single store is named.
        dashboard?.let { Text("${it.customerText("storeName").ifBlank { "Authorized stores" }} · ${it.customerText("timezone")}", style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(8.dp)) }
        // Tab index order must match the when below and the 2..3 check in the evidence effect.
        TabRow(tab) { listOf("Overview", "Performance", "Invoices", "Returns").forEachIndexed { index, label -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(label) }) } }
        // Both effects share error; the progress bar stays until both loads have finished.
        ErrorNotice(error); if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        when (tab) {
            // Overview and Performance read the dashboard; Invoices and Returns read evidence.
            0 -> SalesOverview(dashboard); 1 -> SalesPerformance(dashboard); 2 -> InvoiceEvidence(evidence); 3 -> ReturnEvidence(evidence)
        }
    }
}

@Composable private fun SalesOverview(dashboard: JSONObject?) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The KPI rows get only the kpis object, while the trend and payment items get the whole
        // dashboard; a null dashboard is passed through unchanged.
        val kpi = dashboard?.optJSONObject("kpis"); item(content = SalesKpiRowFirst(kpi)); item(content = SalesKpiRowSecond(kpi)); item(content = SalesTrendItem(dashboard)); item(content = SalesPaymentItem(dashboard))
    }
}

@Composable private fun SalesPerformance(dashboard: JSONObject?) {
    // Each item builds its content from the dashboard and runs its Content in that object's scope.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { item { with(TopProductsItem(dashboard)) { Content() } }; item { with(CategoriesItem(dashboard)) { Content() } }; item { with(ProfitabilityItem(dashboard)) { Content() } } }
}

@Composable private fun InvoiceEvidence(evidence: JSONObject?) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Evidence is null while loading or before the first load, so the empty message appears
        // only for a loaded, empty page. invoiceId values must be unique, as LazyColumn rejects
        // duplicate keys.
        val rows = evidence?.optJSONArray("invoices")?.asObjects().orEmpty(); if (evidence != null && rows.isEmpty()) item { Text("No invoices in this period.") }; items(rows.size, key = { rows[it].customerText("invoiceId") }) { InvoiceEvidenceItemContent(rows).invoke(this, it) }
    }
}

@Composable private fun ReturnEvidence(evidence: JSONObject?) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Same rules as the invoice list, keyed by returnId over the returns array.
        val rows = evidence?.optJSONArray("returns")?.asObjects().orEmpty(); if (evidence != null && rows.isEmpty()) item { Text("No returns in this period.") }; items(rows.size, key = { rows[it].customerText("returnId") }) { ReturnEvidenceItemContent(rows).invoke(this, it) }
    }
}

/**
 * The 78dp minimum height keeps a tile from shrinking below that even when its text is short.
 */
@Composable internal fun SalesMetric(label: String, value: String, modifier: Modifier) { Panel(modifier.heightIn(min = 78.dp)) { Text(label, style = MaterialTheme.typography.bodySmall); Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) } }
/**
 * An empty array gives an empty list; an element that is not an object makes getJSONObject throw.
 */
internal fun JSONArray.asObjects(): List<JSONObject> = List(length()) { getJSONObject(it) }
