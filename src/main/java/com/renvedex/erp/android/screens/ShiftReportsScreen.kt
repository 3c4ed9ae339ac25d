/*
 * Shows a filterable list of closed-shift Z reports and a detail view for one report. The filters
 * live in saveable state. load() turns them into a query with shiftReportsPath, then fetches the
 * authorized stores and the reports through vm.api and stores the results in remembered state.
 * Tapping a row puts that JSONObject in selected, and the detail view replaces the list until
 * selected is cleared by the back icon or system back. Amounts are formatted through money, and
 * text fields go through the text helper, which shows an em dash for missing values.
 */
package com.renvedex.erp.android.screens

import android.app.DatePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ShiftReportsScreen(vm: ErpViewModel, back: () -> Unit) {
    // The date filters are kept as ISO strings (yyyy-MM-dd) in saveable state. The default is the
    // last 7 days up to today. Both dates count in the range, so From is six days back.
    val fromDate = rememberSaveable { mutableStateOf(LocalDate.now().minusDays(6).toString()) }
    val toDate = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // The value is either the sentinel "ACTIVE", the sentinel "ALL" or a real store id taken from
    // the stores list; shiftReportsPath maps each case to a different query parameter.
    val storeId = rememberSaveable { mutableStateOf("ACTIVE") }
    val cashier = rememberSaveable { mutableStateOf("") }
    val terminalName = rememberSaveable { mutableStateOf("") }
    // These use remember rather than rememberSaveable, so the fetched lists and the open report
    // are lost when the activity is recreated. The LaunchedEffect below then fetches the data
    // again.
    val stores = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val reports = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val storeMenuExpanded = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // Builds the path before any request, so an invalid date range fails through require and its
    // message lands in error without touching the network. The store list is refetched on every
    // load, so the dropdown reflects the current permissions.
    suspend fun load() {
        // Clearing reports and loaded up front means a failed load shows no stale list and no
        // empty-state panel, only the error.
        busy.value = true; error.value = null; loaded.value = false
        reports.value = emptyList()
        try {
            val path = shiftReportsPath(
                from = fromDate.value,
                to = toDate.value,
                store = storeId.value,
                cashier = cashier.value,
                terminal = terminalName.value
            )
            // The stores request runs first. If it throws, the reports request is never made and
            // both lists stay as they were set above.
            stores.value = records(vm.api("/api/v1/auth/authorized-stores?permission=POS_Z_REPORT_VIEW"))
            // A response without a "reports" array gives an empty list. A response that is not a
            // JSONObject throws ClassCastException, which the generic catch turns into an error
            // message.
            reports.value = (vm.api(path) as JSONObject).optJSONArray("reports")?.let { objects(it) } ?: emptyList()
            loaded.value = true
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving the composition, which cancels this
            // coroutine, is not shown as a load error.
            throw exception
        } catch (exception: Exception) {
            // Exceptions with a null message, such as some parse failures, fall back to the fixed
            // text.
            error.value = exception.message ?: "Unable to load shift reports."
        } finally {
            busy.value = false
        }
    }

    // Keyed on the identity's store id, so the list loads on first composition and reloads
    // whenever the active store changes. Filter edits alone never reload; the user must press Load
    // reports.
    LaunchedEffect(vm.identity?.storeId) {
        load()
    }
    // Enabled only while a report is open, so system back first closes the detail. With no report
    // open, back is handled by whatever sits outside this screen.
    BackHandler(enabled = selected.value != null) { selected.value = null }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Mirrors the BackHandler: the icon closes an open report first and calls back() only
            // from the list.
            IconButton({ if (selected.value != null) selected.value = null else back() }) { backIcon() }
            Text(if (selected.value == null) "Shift & Z Reports" else "Shift Z Report", style = MaterialTheme.typography.titleLarge)
        }
        val activeReport = selected.value
        if (activeReport != null) {
            ShiftReportDetail(
                report = activeReport
            )
        } else {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 20.dp)) {
                item {
                    Panel {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Picking a date only updates state. The range is validated the next
                            // time load() builds the path.
                            ReportDate("From", fromDate.value, !busy.value, Modifier.weight(1f)) { fromDate.value = it }
                            ReportDate("To", toDate.value, !busy.value, Modifier.weight(1f)) { toDate.value = it }
                        }
                        // When the chosen id is no longer in the fetched stores, for example after
                        // a reload drops it, the label falls back to the raw id.
                        val storeLabel = when (storeId.value) {
                            "ACTIVE" -> "Active store"
                            "ALL" -> "All authorized stores"
                            else -> stores.value.firstOrNull { it.optString("id") == storeId.value }?.text("name") ?: storeId.value
                        }
                        Box {
                            OutlinedButton({ storeMenuExpanded.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                                Text(storeLabel)
                            }
                            DropdownMenu(expanded = storeMenuExpanded.value, onDismissRequest = { storeMenuExpanded.value = false }) {
                                DropdownMenuItem(
                                    text = { Text("Active store") },
                                    onClick = { storeId.value = "ACTIVE"; storeMenuExpanded.value = false }
                                )
                                DropdownMenuItem(
                                    text = { Text("All authorized stores") },
                                    onClick = { storeId.value = "ALL"; storeMenuExpanded.value = false }
                                )
                                stores.value.forEach { store ->
                                    DropdownMenuItem(
                                        text = { Text(store.text("name")) },
                                        onClick = { storeId.value = store.optString("id"); storeMenuExpanded.value = false }
                                    )
                                }
                            }
                        }
                        OutlinedTextField(
                            value = cashier.value,
                            onValueChange = { cashier.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text("Cashier") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = terminalName.value,
                            onValueChange = { terminalName.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text("Terminal") },
                            singleLine = true
                        )
                        // Runs in the composition's scope. The button is disabled while busy,
                        // which keeps two loads from overlapping and racing on the same state.
                        Button({ scope.launch { load() } }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                            Text("Load reports")
                        }
                    }
                }

                item {
                    ShiftReportsStatus(error, busy)
                }

                item {
                    ShiftReportsSummaryHeader(loaded, reports)
                }

                // Shown only after a successful load that returned nothing. During a load, loaded
                // is false, so the panel does not flash.
                if (loaded.value && reports.value.isEmpty()) item { NoShiftReportsPanel() }

                // Items have no stable key. The row captures its own JSONObject, and selected
                // holds that same reference.
                items(reports.value) { report ->
                    ShiftReportRow(
                        report = report,
                        onOpen = { selected.value = report }
                    )
                }

                // The threshold is 1,000 or more, so the notice also appears when exactly 1,000
                // reports match.
                if (loaded.value && reports.value.size >= 1_000) item { ShiftReportLimitNotice() }
            }
        }
    }
}

/**
 * LocalDate.parse throws DateTimeParseException for text that is not yyyy-MM-dd, and require
 * throws IllegalArgumentException. load() reports both as errors. For store "ACTIVE" and cashier "
 * C1 ", the result ends in "&allAuthorized=false&cashier=C1", after the encode step, with no
 * terminal part.
 */
fun shiftReportsPath(
    from: String,
    to: String,
    store: String,
    cashier: String,
    terminal: String
): String {
    val fromDay = LocalDate.parse(from)
    val toDay = LocalDate.parse(to)
    // Equal From and To dates pass, giving a one-day range.
    require(!toDay.isBefore(fromDay)) { "To date must be on or after From date." }
    // A To date exactly one year after From passes, and one day later fails. plusYears moves a
    // leap day to the last valid day of that month.
    require(!toDay.isAfter(fromDay.plusYears(1))) { "Choose a date range of one year or less." }
    // The store part is always present, which is why it has no leading ampersand while the
    // optional parts carry their own.
    val storeQuery = when (store) {
        "ACTIVE" -> "allAuthorized=false"
        "ALL" -> "allAuthorized=true"
        else -> "storeId=${encode(store)}"
    }
    // Whitespace-only input is dropped entirely; otherwise the value is trimmed before encoding.
    val cashierQuery = cashier.takeIf(String::isNotBlank)?.trim()?.let { "&cashier=${encode(it)}" }.orEmpty()
    val terminalQuery = terminal.takeIf(String::isNotBlank)?.trim()?.let { "&terminal=${encode(it)}" }.orEmpty()
    // The parsed dates are written back out through LocalDate.toString, so the query always
    // carries the ISO form.
    return "/api/v1/reports/shifts?from=$fromDay&to=$toDay&$storeQuery$cashierQuery$terminalQuery"
}

@Composable
internal fun ReportDate(label: String, value: String, enabled: Boolean, modifier: Modifier, onChange: (String) -> Unit) {
    val context = LocalContext.current
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        OutlinedButton(
            onClick = {
                val date = LocalDate.parse(value)
                // DatePickerDialog months are zero-based
                DatePickerDialog(
                    context,
                    { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).toString()) },
                    date.year,
                    date.monthValue - 1,
                    date.dayOfMonth
                ).show()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
            // Only the display uses day-month-year order; the state and the query stay ISO.
            Text(LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), Modifier.weight(1f))
            Icon(Icons.Default.DateRange, contentDescription = null, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * org.json's optString returns the text "null" for a JSON null and an empty string for a missing
 * key, so both, and blank values, render as an em dash.
 */
private fun JSONObject.text(key: String): String =
    optString(key).takeUnless { it.isBlank() || it == "null" } ?: "\u2014"

@Composable
private fun ZValue(label: String, value: String, negative: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            Modifier.weight(1f),
            color = if (negative) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ZSection(title: String, report: JSONObject, fields: List<Pair<String, String>>, advanceNet: Boolean = false) {
    Panel {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        fields.forEach { (label, key) ->
            val negative = key == "cashVariance" && report.optString(key).toBigDecimalOrNull()?.signum() == -1
            ZValue(label, money(report.opt(key)), negative)
            HorizontalDivider()
        }
        if (advanceNet) {
            val inflows = listOf("advanceReceived", "advanceRetainedChange", "advanceRestoredReturns", "advanceCreditNotes")
            val outflows = listOf("advanceAppliedPreviousDue", "advanceAppliedCurrentSales")
            // A missing or non-numeric key parses to null, which suppresses the net below.
            val amounts = (inflows + outflows).associateWith { report.optString(it).toBigDecimalOrNull() }
            // The net is only computed when every component amount is present
            val net = if (amounts.values.any { it == null }) {
                null
            } else {
                // The non-null assertions hold because the branch above returns null when any
                // amount is absent. For example, 100 + 5 + 10 + 0 received minus 30 + 50 applied
                // gives 35.
                inflows.fold(BigDecimal.ZERO) { sum, key -> sum.add(amounts.getValue(key)!!) }
                    .subtract(outflows.fold(BigDecimal.ZERO) { sum, key -> sum.add(amounts.getValue(key)!!) })
            }
            // The net row is always shown when advanceNet is set, even when the value is null
            // because a component is missing.
            ZValue("Net advance movement", money(net))
        }
    }
}

@Composable
private fun ShiftReportDetail(report: JSONObject) {
    // Header panel first, then sections in a fixed order: sales, payments, cash drawer, customer
    // advances with their net, and taxes.
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 20.dp)) {
        item {
            Panel {
                Text(report.text("storeName"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                ZValue("Cashier", report.text("cashier"))
                ZValue("Terminal", report.text("terminal"))
                ZValue("Opened", report.text("openedAt"))
                ZValue("Closed", report.text("closedAt"))
            }
        }
        item {
            ZSection(
                "Sales",
                report,
                listOf("Gross sales" to "grossSales", "Discounts" to "discounts", "Returns" to "returns", "Net sales" to "netSales")
            )
        }
        item {
            ZSection(
                "Payments",
                report,
                listOf("Cash" to "cashSales", "Card" to "cardSales", "Other" to "otherSales")
            )
        }
        item {
            ZSection(
                "Cash drawer",
                report,
                listOf("Opening float" to "openingFloat", "Expected cash" to "expectedCash", "Counted cash" to "countedCash", "Cash variance" to "cashVariance")
            )
        }
        item {
            ZSection(
                "Customer advances",
                report,
                listOf(
                    "Received" to "advanceReceived",
                    "Retained change" to "advanceRetainedChange",
                    "Restored from returns" to "advanceRestoredReturns",
                    "Credit notes" to "advanceCreditNotes",
                    "Applied to previous due" to "advanceAppliedPreviousDue",
                    "Applied to current sales" to "advanceAppliedCurrentSales"
                ),
                advanceNet = true
            )
        }
        item {
            ZSection(
                "Taxes",
                report,
                listOf("Taxable amount" to "taxableAmount", "Tax" to "taxAmount")
            )
        }
    }
}

@Composable
private fun ShiftReportsStatus(error: MutableState<String?>, busy: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        ErrorNotice(error.value)
    }
}

@Composable
private fun ShiftReportsSummaryHeader(loaded: MutableState<Boolean>, reports: MutableState<List<JSONObject>>) {
    // The count appears only after a successful load. It counts the reports received, so at the
    // limit it reads 1,000 even when more exist.
    if (loaded.value) Text("${reports.value.size} Z reports", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun NoShiftReportsPanel() {
    Panel { Text("No Z reports for these filters.", style = MaterialTheme.typography.bodyMedium) }
}

/**
 * One closed shift; a negative cash variance is shown in red. Tapping the row opens its detail.
 */
@Composable
private fun ShiftReportRow(report: JSONObject, onOpen: () -> Unit) {
    Panel(Modifier.clickable(onClick = onOpen)) {
        Text(report.text("storeName"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("${report.text("cashier")} \u00b7 ${report.text("terminal")} \u00b7 ${report.text("closedAt")}", style = MaterialTheme.typography.bodySmall)
        ZValue("Net sales", money(report.opt("netSales")))
        // Uses the same negative test as ZSection: the variance is red only when it parses as a
        // number with a negative sign.
        ZValue("Cash variance", money(report.opt("cashVariance")), report.optString("cashVariance").toBigDecimalOrNull()?.signum() == -1)
    }
}

@Composable
private fun ShiftReportLimitNotice() {
    // Shown by ShiftReportsScreen when 1,000 or more reports are loaded.
    Text("Showing the first 1,000 reports. Narrow the dates or filters to see the rest.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
}
