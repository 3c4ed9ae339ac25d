/*
 * Lets a user find a customer, pick a date range and view that customer's report as returned by
 * the reports API. CustomerReportingScreen keeps all state in remembered Compose values. One
 * LaunchedEffect turns the query into search matches, and a second fetches the report whenever the
 * chosen customer, either date or a refresh counter changes. Period chips go through applyPeriod,
 * which rewrites both dates and so also triggers a refetch. Once a report arrives, a summary panel
 * and one of four tab builders render it; the builders are plain functions that append items to
 * the screen's LazyColumn scope, reading JSON with opt calls so absent fields fall back instead of
 * throwing.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.RetailMuted
import com.renvedex.erp.designsystem.RetailOrange
import java.time.LocalDate
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base path for both the search call and the per-customer report call built in
 * CustomerReportingScreen.
 */
private const val customerReportsApi = "/api/v1/reports/customers"

/**
 * Pairs of the period code kept in state and the chip label; the list order is the order the chips
 * appear in, and the codes are the ones applyPeriod switches on.
 */
internal val customerPeriods = listOf(
    "MONTH" to "This month",
    "WEEK" to "This week",
    "YEAR" to "This year",
    "CUSTOM" to "Custom dates"
)

/**
 * Stores choice as the period. For any choice other than CUSTOM it also sets to as today and from
 * as the period start, while CUSTOM keeps the dates already there so the user can edit them. WEEK
 * goes six days back, so the range holds seven days including today; YEAR starts at the first day
 * of the year; MONTH and any unknown code start at the first day of the month. The values are
 * ISO-8601 strings, the format the report effect parses back.
 */
internal fun applyPeriod(today: LocalDate, period: MutableState<String>, from: MutableState<String>, to: MutableState<String>, choice: String) { period.value = choice; if (choice != "CUSTOM") {
    from.value = when (choice) { "WEEK" -> today.minusDays(6).toString(); "YEAR" -> today.withDayOfYear(1).toString(); else -> today.withDayOfMonth(1).toString() }; to.value = today.toString()
} }

/**
 * Tones passed to StatusBanner: Primary for the loading line, Danger for errors, muted for empty
 * and hint text.
 */
private val Primary = RetailOrange
private val Danger = Color(0xFFB3261E)
private val muted = RetailMuted

/** A line of status text in the colour of its tone. */
@Composable
private fun String.StatusBanner(tone: Color, modifier: Modifier) =
    Text(this, modifier.background(tone.copy(alpha = 0.1f), MaterialTheme.shapes.small).padding(10.dp), color = tone)

/**
 * With fill set the button spans the row, as used for the stacked search matches.
 */
@Composable
private fun AppButton(text: String, onClick: () -> Unit, fill: Boolean = false) =
    ErpButton(onClick, if (fill) Modifier.fillMaxWidth() else Modifier) { Text(text) }

/**
 * Passes each pair to CustomerValue in the order given.
 */
@Composable
private fun LabeledRows(vararg rows: Pair<String, String>) = rows.forEach { (label, value) -> CustomerValue(label, value) }

/** The customer and period the report covers, over its headline balances. */
@Composable
private fun CustomerReportSummary(report: JSONObject) = Panel {
    // A report without a customer object still renders, handing an empty JSONObject to
    // CustomerMatchDetails; its result is invoked with this panel's scope so it lays out inside
    // the panel.
    CustomerMatchDetails(report.optJSONObject("customer") ?: JSONObject()).invoke(this)
    Text("${report.customerText("from")} to ${report.customerText("to")}", style = MaterialTheme.typography.bodySmall)
    // Any of the three sections may be null here and is passed on unchanged.
    CustomerOverviewPanel(report.optJSONObject("overview"), report.optJSONObject("credit"), report.optJSONObject("advance"))
}

/**
 * Invoice number as a bold heading over date, store and net amount; as a ColumnScope extension it
 * is called inside Panel's content.
 */
@Composable
private fun ColumnScope.CompactCustomerBill(row: JSONObject) {
    Text(row.customerText("invoiceNumber"), fontWeight = FontWeight.Bold)
    CustomerValue("Date", row.customerText("businessDate"))
    CustomerValue("Store", row.customerText("storeName"))
    CustomerValue("Net amount", money(row.opt("netAmount")))
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CustomerReportingScreen(vm: ErpViewModel, back: () -> Unit) {
    // Remembered once, so the period presets keep counting from the day the screen was first
    // composed even if it stays open past midnight.
    val today = remember { LocalDate.now() }
    // Kept as MutableState holders, and not only as delegates, so applyPeriod can write them
    // directly.
    val periodState = remember { mutableStateOf("MONTH") }; var period by periodState
    val fromState = remember { mutableStateOf(today.withDayOfMonth(1).toString()) }; var from by fromState
    val toState = remember { mutableStateOf(today.toString()) }; var to by toState
    var query by remember { mutableStateOf("") }
    var matches by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var report by remember { mutableStateOf<JSONObject?>(null) }
    // Index of the report tab; 0 to 3 map to Overview, Bills, Returns and Rewards.
    var tab by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only incremented by Refresh; its value matters only as a key that changes.
    var reloadToken by remember { mutableIntStateOf(0) }
    // Searches start at two characters, and not for the chosen customer's name. Any failure,
    // including a non-array response, yields an empty list rather than an error. Editing the query
    // cancels the pending search.
    LaunchedEffect(query) { if (query.length >= 2 && query != selected?.customerText("name")) {
        matches = try { (vm.api("$customerReportsApi/search?q=${query.encode()}") as JSONArray).customerObjects() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    } else matches = emptyList() }
    fun apply(choice: String) = applyPeriod(today, periodState, fromState, toState, choice)
    // Keyed on the selected id plus both dates and reloadToken, so picking a customer, changing
    // the period or tapping Refresh cancels any in-flight request and fetches again. With no
    // customer selected, or a date still being typed, the effect returns before touching loading
    // or error.
    LaunchedEffect(selected?.customerText("id"), from, to, reloadToken) { val customer = selected ?: return@LaunchedEffect; if (runCatching { LocalDate.parse(from); LocalDate.parse(to) }.isFailure) return@LaunchedEffect; loading = true; error = null
        // Only the first page of 25 bills, returns and rewards is requested. A response that is
        // not a JSON object fails the cast and lands in the generic catch, which shows its message
        // as the error and clears the report. Cancellation is rethrown so a superseded request
        // does not become an error banner.
        try { report = vm.api("$customerReportsApi/${customer.customerText("id").encode()}?from=${from.encode()}&to=${to.encode()}&page=0&size=25&rewardPage=0&rewardSize=25") as JSONObject }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message; report = null }
        finally { loading = false } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Back and Refresh are disabled while loading; Refresh also needs a selected customer,
        // since the effect returns at once without one.
        item { Row(verticalAlignment = Alignment.CenterVertically) { TextButton(back, enabled = !loading) { Text("Back") }; Text("Customer reports", fontWeight = FontWeight.SemiBold); Spacer(Modifier.weight(1f)); IconButton({ reloadToken++ }, enabled = selected != null && !loading) { Icon(Icons.Default.Sync, "Refresh") } } }
        // Each edit changes the search effect's key, restarting the search.
        item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), enabled = !loading, singleLine = true, label = { Text("Search by name or phone") }) }
        // Choosing a match writes its name into the query, which restarts the search effect; the
        // matches cleared here stay cleared, since that name is not searched.
        if (matches.isNotEmpty()) items(matches, key = { it.customerText("id") }) { match -> AppButton(match.customerText("name"), { selected = match; query = match.customerText("name"); matches = emptyList() }, fill = true) }
        // Period changes are blocked while loading, so the chips cannot re-key the report effect
        // mid-request.
        item { FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { customerPeriods.forEach { (value, label) -> FilterChip(period == value, { apply(value) }, { Text(label) }, enabled = !loading) } } }
        // These fields write raw text into from and to. Each keystroke changes the effect key; a
        // report request fires once both read as dates.
        if (period == "CUSTOM") { item { OutlinedTextField(from, { from = it }, Modifier.fillMaxWidth(), enabled = !loading, singleLine = true, label = { Text("From (YYYY-MM-DD)") }) }; item { OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth(), enabled = !loading, singleLine = true, label = { Text("To (YYYY-MM-DD)") }) } }
        // Starting a load clears error, so during a load only the loading banner shows.
        item {
            if (loading) "Loading customer report...".StatusBanner(Primary, Modifier.fillMaxWidth())
            error?.let { it.StatusBanner(Danger, Modifier.fillMaxWidth()) }
        }
        if (selected == null) item { "Select a customer to view a live report.".StatusBanner(muted, Modifier.fillMaxWidth()) }
        // The report is replaced only when a fetch finishes, so the previous report stays visible
        // while the next one loads, and the chosen tab carries over to the new report.
        report?.let { value ->
            item { CustomerReportSummary(value) }
            // Tab chips stay enabled during loading; switching only changes which builder runs.
            item { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("Overview", "Bills", "Returns", "Rewards").forEachIndexed { i, label -> FilterChip(tab == i, { tab = i }, { Text(label) }) } } }
            // Any index other than 0, 1 or 2 falls through to Rewards.
            when (tab) {
                0 -> customerOverview(value, this)
                1 -> customerBills(value, this)
                2 -> customerReturns(value, this)
                else -> customerRewards(value, this)
            }
        }
    }
}

/**
 * Appends a row of three metrics and a money-flow panel to the list; it is not a composable, so it
 * only declares items that the LazyColumn composes later.
 */
private fun customerOverview(value: JSONObject, list: androidx.compose.foundation.lazy.LazyListScope) {
    val overview = value.optJSONObject("overview")
    val credit = value.optJSONObject("credit")
    val advance = value.optJSONObject("advance")
    list.item {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CustomerMetric("Net sales", money(overview?.opt("netSales")), Modifier.weight(1f))
            // optLong gives 0 for a missing key, so an overview without completedBills shows 0;
            // only a missing overview object shows the dash.
            CustomerMetric("Bills", overview?.optLong("completedBills")?.toString() ?: "—", Modifier.weight(1f))
            CustomerMetric("Average bill", money(overview?.opt("averageBill")), Modifier.weight(1f))
        }
    }
    list.item {
        Panel {
            Text("Money flow", fontWeight = FontWeight.Bold)
            LabeledRows(
                "Credit sold" to money(overview?.opt("credit")),
                "Advance received" to money(overview?.opt("advance")),
                "Reward use" to money(overview?.opt("rewardUse")),
                "Reward earned" to money(overview?.opt("rewardEarned")),
                "Outstanding credit" to money(credit?.opt("outstandingRemaining")),
                "Total credits" to "${credit?.optLong("totalCredits") ?: 0}",
                "Open credits" to "${credit?.optLong("openCredits") ?: 0}",
                "Advance balance" to money(advance?.opt("balance"))
            )
        }
    }
}

private fun customerBills(
    value: JSONObject,
    list: androidx.compose.foundation.lazy.LazyListScope
) {
    // Reads the paged response's content array; a missing bills object or array becomes an empty
    // list.
    val bills = value.optJSONObject("bills")?.optJSONArray("content")?.customerObjects().orEmpty()
    if (bills.isEmpty()) {
        // The banner is added before an items call over an empty list, so an empty tab shows just
        // this one line.
        list.item { "No linked bills in this period.".StatusBanner(muted, Modifier.fillMaxWidth()) }
    }
    // Lazy list keys must be unique across the whole LazyColumn, including the search match rows
    // keyed by customer id.
    list.items(bills, key = { it.customerText("invoiceId") }) { bill ->
        Panel { CompactCustomerBill(bill) }
    }
}

private fun customerReturns(
    value: JSONObject,
    list: androidx.compose.foundation.lazy.LazyListScope
) {
    // Same paged shape as bills, read from returns.
    val returns = value.optJSONObject("returns")?.optJSONArray("content")?.customerObjects().orEmpty()
    if (returns.isEmpty()) {
        list.item { "No returns linked in this period.".StatusBanner(muted, Modifier.fillMaxWidth()) }
    }
    list.items(returns, key = { it.customerText("returnId") }) { record ->
        Panel { CompactCustomerReturn(record) }
    }
}

private fun customerRewards(
    value: JSONObject,
    list: androidx.compose.foundation.lazy.LazyListScope
) {
    // Same paged shape, read from rewards.
    val rewards = value.optJSONObject("rewards")?.optJSONArray("content")?.customerObjects().orEmpty()
    if (rewards.isEmpty()) {
        list.item { "No reward transactions in this period.".StatusBanner(muted, Modifier.fillMaxWidth()) }
    }
    // Reward rows are keyed by "id", the same field used for customer search keys in this one
    // list, so the key carries a prefix of its own.
    list.items(rewards, key = { "reward:" + it.customerText("id") }) { reward ->
        Panel { CompactCustomerReward(reward) }
    }
}

@Composable
private fun CustomerMetric(
    label: String,
    value: String,
    modifier: Modifier
) {
    // The minimum height keeps each metric panel at least 72dp tall however short its text.
    Panel(modifier.heightIn(min = 72.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Converts every element with getJSONObject, which throws JSONException for an element that is not
 * an object; in the search effect that ends in the catch and an empty match list.
 */
private fun JSONArray.customerObjects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)
