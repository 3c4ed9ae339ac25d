/*
 * Shows one month of purchase ledger records with summary totals, filters and paging, and lets
 * users with the right permissions sync GRNs, add a manual GRN or record a direct purchase. A
 * single LaunchedEffect reloads the page from the purchase-ledger endpoint whenever the month,
 * source, status, search text, page or refresh counter changes. Every filter change also resets
 * the page to zero. The sync action and both dialogs end by bumping the refresh counter, which
 * makes the list reload. Several state holders are kept as MutableState objects so that helper
 * functions running in a coroutine can update the screen's busy, error, message and refresh
 * values.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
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
import com.renvedex.erp.android.data.Identity
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel

import java.time.LocalDate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Base path shared by the ledger list request and the direct-purchase adjustment lookup.
 */
private const val purchaseLedgerApi = "/api/v1/purchase-ledger"

/**
 * Each pair is the value sent to the server and then its label. The empty value means no filter
 * and goes out as "source=" with nothing after it.
 */
private val ledgerSources = listOf(
    "" to "All sources",
    "GRN" to "GRN",
    "MANUAL" to "Manual",
    "DIRECT" to "Direct purchase"
)

/**
 * Same layout as ledgerSources. The chosen value is put into the status query parameter unencoded,
 * so every value here is plain letters.
 */
private val ledgerStatuses = listOf(
    "" to "All statuses",
    "PAID" to "Paid",
    "PENDING" to "Pending",
    "PARTIAL" to "Partially paid"
)

/**
 * Payment modes offered by both dialogs. The empty value is labelled "Not paid", so leaving the
 * mode unchosen records no payment mode.
 */
private val ledgerModes = listOf(
    "" to "Not paid",
    "CASH" to "Cash",
    "BANK" to "Bank",
    "UPI" to "UPI",
    "CARD" to "Card",
    "OTHER" to "Other"
)

/**
 * Top-level ledger screen. Back navigation is delegated to the caller, and all loading goes
 * through vm.api.
 */
@Composable
fun PurchaseLedgerScreen(
    vm: ErpViewModel,
    back: () -> Unit
) {
    val identity: Identity? = vm.identity
    // With no identity the permission set is empty, so the sync, manual GRN and direct purchase
    // actions are all hidden.
    val permissions: Set<String> = identity?.permissions ?: emptySet()
    // The ISO text of the first day of the current month is YYYY-MM-DD, and its first seven
    // characters give the YYYY-MM value the month filter expects.
    var month by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString().take(7)) }
    var source by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    // The page is zero-based. The pager shows it as page + 1, and the Previous button is disabled
    // at 0.
    var page by remember { mutableIntStateOf(0) }
    // Bumped to reload the ledger without changing any filter
    val refreshState = remember { mutableIntStateOf(0) }; var refresh by refreshState
    // Null until the first successful load. After a failed reload it keeps the last good result,
    // so the totals and rows stay on screen beside the error.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // Starts true so that controls are disabled and progress is shown before the first load has
    // run.
    val busyState = remember { mutableStateOf(true) }; var busy by busyState
    var showManual by remember { mutableStateOf(false) }
    var showDirect by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }; var message by messageState
    val coroutineScope = rememberCoroutineScope()

    // Any change to these keys cancels the running request and starts a new one. Typing in the
    // month or search field therefore restarts the load on every keystroke.
    LaunchedEffect(month, source, status, query, page, refresh) {
        busy = true
        error = null
        try {
            // If the response is not a JSONObject, the cast throws a ClassCastException. The
            // general catch below handles it, and its message becomes the error.
            data = vm.api(
                "$purchaseLedgerApi?month=${encode(month)}&source=$source&status=$status&q=${encode(query)}&page=$page&size=25"
            ) as JSONObject
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that a load replaced by a newer key change ends quietly
            // instead of reporting an error. The finally block still clears busy, and the new run
            // sets it back at once.
            throw failure
        } catch (failure: Exception) {
            // The message may be null, in which case the error stays null and nothing is shown
            // even though the load failed.
            error = failure.message
        } finally {
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = back) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Text(
                "Purchase & Payment Ledger",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            // Incrementing refresh changes an effect key, so the same filters and page are fetched
            // again.
            IconButton(onClick = { refresh++ }, enabled = !busy) {
                Icon(Icons.Filled.Refresh, "Refresh")
            }
        }
        // The action area appears if either permission is held. Each button inside it checks its
        // own permission again.
        if (permissions.contains("PURCHASE_LEDGER_SYNC") ||
            permissions.contains("PURCHASE_LEDGER_MANUAL_CREATE")
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (permissions.contains("PURCHASE_LEDGER_SYNC")) {
                    OutlinedButton(
                        onClick = {
                            busy = true
                            // The sync shows the server's message and reloads the list; on failure
                            // the list is left as it was.
                            coroutineScope.launch {
                                syncPurchaseLedger(vm, messageState, refreshState, errorState, busyState)
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Sync GRNs")
                    }
                }
                if (permissions.contains("PURCHASE_LEDGER_MANUAL_CREATE")) {
                    ErpButton(
                        onClick = { showManual = true },
                        enabled = !busy,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Manual GRN")
                    }
                }
            }
            // Direct purchase is gated by the same permission as the manual GRN button.
            if (permissions.contains("PURCHASE_LEDGER_MANUAL_CREATE")) {
                TextButton(
                    onClick = { showDirect = true },
                    enabled = !busy,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text("Direct purchase")
                }
            }
        }
        // The month text is sent exactly as typed, encoded. Resetting the page keeps a new filter
        // from opening on a page number that belonged to the old result.
        Entry(
            "Month (YYYY-MM)",
            month,
            onValueChange = {
                month = it
                page = 0
            },
            enabled = !busy
        )
        CustomerChoice(
            "Source",
            source,
            ledgerSources,
            !busy,
            {
                source = it
                page = 0
            }
        )
        CustomerChoice(
            "Status",
            status,
            ledgerStatuses,
            !busy,
            {
                status = it
                page = 0
            }
        )
        Entry(
            "Search PO, GRN, invoice or supplier",
            query,
            onValueChange = {
                query = it
                page = 0
            },
            enabled = !busy
        )
        Spacer(Modifier.height(10.dp))
        // Copied into a local val so the nullable delegated state can be smart-cast inside the
        // block.
        val ledgerPage = data
        if (ledgerPage != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                LedgerMetric(
                    "Gross purchases",
                    money(ledgerPage.opt("grossTotal")),
                    Modifier.weight(1f)
                )
                LedgerMetric(
                    "Paid",
                    money(ledgerPage.opt("paidTotal")),
                    Modifier.weight(1f)
                )
                LedgerMetric(
                    "Outstanding",
                    money(ledgerPage.opt("outstandingTotal")),
                    Modifier.weight(1f)
                )
            }
        }
        // Only the sync helper receives messageState, and nothing on this screen clears it, so a
        // sync message stays until it is replaced.
        message?.let { text ->
            Text(
                text,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // ErrorNotice takes the nullable error directly. It comes from the last load or from the
        // sync helper.
        ErrorNotice(error)
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Computed from data on every composition, so the rows shown always match the last
        // successful response.
        val rows = records(data)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The empty notice appears only after a finished load with no error. This keeps it
            // from flashing during loading or sitting beside an error message.
            if (!busy && error == null && rows.isEmpty()) {
                item {
                    Text("No purchase records")
                }
            }
            // Rows are keyed by their id. A row without "id" makes getString throw, and LazyColumn
            // requires keys that are unique within the list.
            items(rows.size, key = { index -> rows[index].getString("id") }) { index ->
                val row = rows[index]
                LedgerRow(row)
            }
            val currentData = data
            if (currentData != null) {
                item {
                    // Defaults to 1 when the field is missing. With totalPages 0 the label still
                    // reads "Page 1 of 1", and Next stays disabled because 0 + 1 < 0 is false.
                    val totalPages = currentData.optInt("totalPages", 1)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        TextButton(onClick = { page -= 1 }, enabled = !busy && page > 0) {
                            Text("Previous")
                        }
                        Text("Page ${page + 1} of ${totalPages.coerceAtLeast(1)}")
                        // Next is enabled only while a later page exists. For example, on page
                        // index 2 of 3 pages, 2 + 1 < 3 is false, so Next is disabled on the last
                        // page.
                        TextButton(onClick = { page += 1 }, enabled = !busy && page + 1 < totalPages) {
                            Text("Next")
                        }
                    }
                }
            }
        }
    }
    // Each dialog is drawn outside the Column and is shown while its flag is set. On completion it
    // closes and bumps refresh so the new entry appears in the list.
    if (showManual) {
        ManualPurchaseDialog(
            vm = vm,
            onDismiss = { showManual = false },
            onDone = {
                showManual = false
                refresh++
            }
        )
    }
    if (showDirect) {
        DirectPurchaseDialog(
            vm = vm,
            onDismiss = { showDirect = false },
            onDone = {
                showDirect = false
                refresh++
            }
        )
    }
}

/**
 * Summary tile. The 76dp minimum height keeps a panel from shrinking below that size when its
 * label and value are short.
 */
@Composable
private fun LedgerMetric(label: String, value: String, modifier: Modifier) {
    Panel(modifier.heightIn(min = 76.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * The title falls back from the supplier invoice number to the GRN number, and then to the word
 * "Purchase" when both are blank.
 */
@Composable
internal fun LedgerRow(row: JSONObject) {
    Panel {
        Text(
            customerText(row, "supplierInvoiceNumber")
                .ifBlank { customerText(row, "grnNumber") }
                .ifBlank { "Purchase" },
            fontWeight = FontWeight.Bold
        )
        // A blank source type is skipped before human() is applied, and "Purchase" is shown
        // instead.
        Text(
            customerText(row, "sourceType").takeIf(String::isNotBlank)?.human() ?: "Purchase",
            style = MaterialTheme.typography.bodySmall
        )
        // Blank parts are dropped before joining. A row with only a supplier name shows just the
        // name, and a row with neither name nor code shows a dash.
        CustomerValue(
            "Supplier",
            listOf(
                customerText(row, "supplierName"),
                customerText(row, "supplierCode")
            ).filter(String::isNotBlank).joinToString(" · ").ifBlank { "—" }
        )
        CustomerValue(
            "Receipt / GRN",
            customerText(row, "grnNumber").ifBlank { "—" }
        )
        CustomerValue("Gross", money(row.opt("grossAmount")))
        CustomerValue("Paid", money(row.opt("paidAmount")))
        CustomerValue("Outstanding", money(row.opt("outstandingAmount")))
        // human() runs even on a blank status. If the result is blank, "Pending" is shown.
        Text(
            customerText(row, "paymentStatus").human().ifBlank { "Pending" },
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Each field is kept as a MutableState object so that ManualPurchaseDialogContent can read the
 * values and set busy and error while it submits. GST and paid amount start at "0".
 */
@Composable
private fun ManualPurchaseDialog(vm: ErpViewModel, onDismiss: () -> Unit, onDone: () -> Unit) {
    val grnState = remember { mutableStateOf("") }; var grn by grnState
    val invoiceState = remember { mutableStateOf("") }; var invoice by invoiceState
    val dateState = remember { mutableStateOf(LocalDate.now().toString()) }; var date by dateState
    val dueState = remember { mutableStateOf("") }; var due by dueState
    val taxableState = remember { mutableStateOf("") }; var taxable by taxableState
    val gstState = remember { mutableStateOf("0") }; var gst by gstState
    val grossState = remember { mutableStateOf("") }; var gross by grossState
    val paidState = remember { mutableStateOf("0") }; var paid by paidState
    val modeState = remember { mutableStateOf("") }; var mode by modeState
    val referenceState = remember { mutableStateOf("") }; var reference by referenceState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val coroutineScope = rememberCoroutineScope()
    // The arguments are the title, the busy flag, the dismiss action, the footer and then the form
    // body.
    CustomerModal(
        "Add manual GRN",
        busy,
        onDismiss,
        {
            // The footer checks the form before it sends the entry; the dialog closes and the
            // ledger reloads only after the server accepts it.
            ManualPurchaseDialogContent(onDismiss, coroutineScope, vm, onDone, busyState, grnState, invoiceState, taxableState, gstState, grossState, paidState, dateState, dueState, modeState, referenceState, errorState)
                .invoke(currentComposer, 0)
        }
    ) {
        // Every field is disabled while busy, so the values cannot change during a submit.
        Entry("GRN number", grn, onValueChange = { grn = it }, enabled = !busy)
        Entry(
            "Supplier invoice",
            invoice,
            onValueChange = { invoice = it },
            enabled = !busy
        )
        Entry(
            "Invoice date (YYYY-MM-DD)",
            date,
            onValueChange = { date = it },
            enabled = !busy
        )
        Entry(
            "Due date (optional)",
            due,
            onValueChange = { due = it },
            enabled = !busy
        )
        Entry(
            "Taxable amount",
            taxable,
            onValueChange = { taxable = it },
            enabled = !busy
        )
        Entry("GST amount", gst, onValueChange = { gst = it }, enabled = !busy)
        Entry("Gross amount", gross, onValueChange = { gross = it }, enabled = !busy)
        Entry("Paid amount", paid, onValueChange = { paid = it }, enabled = !busy)
        // Leaving the choice at its empty value selects the "Not paid" entry of ledgerModes.
        CustomerChoice("Payment mode", mode, ledgerModes, !busy, { mode = it })
        Entry(
            "Payment reference",
            reference,
            onValueChange = { reference = it },
            enabled = !busy
        )
        ErrorNotice(error)
    }
}

/**
 * Lets the user search stock adjustments, pick several of them and enter the purchase amounts.
 * loading starts true because the lookup runs as soon as the dialog opens.
 */
@Composable
private fun DirectPurchaseDialog(vm: ErpViewModel, onDismiss: () -> Unit, onDone: () -> Unit) {
    var query by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }; var selected by selectedState
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val dateState = remember { mutableStateOf(LocalDate.now().toString()) }; var date by dateState
    val dueState = remember { mutableStateOf("") }; var due by dueState
    val grossState = remember { mutableStateOf("") }; var gross by grossState
    val paidState = remember { mutableStateOf("0") }; var paid by paidState
    val modeState = remember { mutableStateOf("") }; var mode by modeState
    val referenceState = remember { mutableStateOf("") }; var reference by referenceState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val coroutineScope = rememberCoroutineScope()
    // Each change to the search text cancels the running lookup and starts a new one.
    LaunchedEffect(query) {
        loading = true
        try {
            val response = vm.api(
                "$purchaseLedgerApi/direct/adjustments?q=${encode(query)}"
            ) as JSONArray
            // The JSON array is copied into a list of objects so the body can iterate over it
            // directly.
            rows = List(response.length()) { index ->
                response.getJSONObject(index)
            }
            // The error is cleared only by a successful lookup. A failed save reported through
            // errorState is also replaced here by the next successful lookup.
            error = null
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A failed lookup keeps the previous rows and shows the message until a later lookup
            // succeeds.
            error = failure.message
        } finally {
            loading = false
        }
    }
    CustomerModal(
        "Add direct purchase",
        loading,
        onDismiss,
        {
            // The footer checks the selection and amounts before it sends the purchase; the
            // dialog reuses loading as its busy flag, so saving and searching lock the same controls.
            DirectPurchaseFooter(onDismiss, coroutineScope, vm, onDone, loadingState, selectedState, grossState, paidState, dateState, dueState, modeState, referenceState, errorState)
        }
    ) {
        Entry(
            "Find stock adjustment",
            query,
            onValueChange = { query = it },
            enabled = !loading
        )
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Each returned adjustment is drawn as a checkbox whose state is whether its id is in the
        // selected set.
        rows.forEach { item ->
            val id = customerText(item, "id")
            CustomerCheck(
                "${customerText(item, "adjustmentNumber")} · ${customerText(item, "productName")}",
                selected.contains(id),
                !loading,
                { checked ->
                    selected = if (checked) selected + id else selected - id
                }
            )
        }
        Entry(
            "Purchase date (YYYY-MM-DD)",
            date,
            onValueChange = { date = it },
            enabled = !loading
        )
        Entry(
            "Due date (optional)",
            due,
            onValueChange = { due = it },
            enabled = !loading
        )
        Entry("Gross amount", gross, onValueChange = { gross = it }, enabled = !loading)
        Entry("Paid amount", paid, onValueChange = { paid = it }, enabled = !loading)
        CustomerChoice("Payment mode", mode, ledgerModes, !loading, { mode = it })
        Entry(
            "Payment reference",
            reference,
            onValueChange = { reference = it },
            enabled = !loading
        )
        ErrorNotice(error)
    }
}

/**
 * A shared save and cancel bar. Both buttons are disabled while busy, so a dialog can neither be
 * cancelled nor submitted twice during a request.
 */
@Composable
internal fun LedgerFooter(onCancel: () -> Unit, busy: Boolean, label: String, onSave: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center
    ) {
        BarcodeFooterCancel(onCancel, !busy)
        Spacer(Modifier.width(8.dp))
        ErpButton(onClick = onSave, enabled = !busy) {
            Text(label)
        }
    }
}
