/*
 * Builds the stock-audit screens: a list of audit sessions with controls to start a new audit, a
 * detail view of one audit's lines, and the row and card renderers they use. StockAuditsScreen
 * holds the screen state and reloads the session list whenever its refresh counter changes; its
 * dialogs bump that counter when they close. A CheckoutJournal, kept per server, store and user,
 * records a start request whose outcome is unknown. While that record is non-blank, the start
 * button opens a recovery dialog instead. StockAuditDetail loads the audit header and then one
 * filtered, paged slice of its lines, correcting its own filter and page when they no longer fit.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.RetailOrange
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Shows the adjustments screen in place of this one while showAdjustments is true.
 */
@Composable fun StockAuditsScreen(vm: ErpViewModel, back: () -> Unit) {
    var showAdjustments by remember { androidx.compose.runtime.mutableStateOf(false) }
    // Because of the early return, none of the remembered state below is composed while
    // adjustments are shown. Coming back starts that state over and runs the list load again.
    if (showAdjustments) { StockAdjustmentsScreen(vm) { showAdjustments = false }; return }
    // With no identity the set is empty, so both permission-gated buttons are hidden.
    val permissions = vm.identity?.permissions ?: emptySet()
    val sessions = remember { mutableStateOf(listOf<org.json.JSONObject>()) }
    val selected = remember { mutableStateOf<String?>(null) }
    // Acts as a reload trigger: each increment re-keys the LaunchedEffect that loads the list.
    val refresh = remember { mutableIntStateOf(0) }
    val showStart = remember { mutableStateOf(false) }
    val showRecovery = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val uncertain = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on server, store and user, so a change to any of them builds a new journal that reads
    // a separate record.
    val checkoutJournal = remember(vm.server, vm.identity?.storeId, vm.identity?.userId) { CheckoutJournal(context, "stock-audit-start|${vm.server}|${vm.identity?.storeId}|${vm.identity?.userId}") }
    // Reads the journal before fetching, so the button label matches the stored record even when
    // the fetch fails. CancellationException is rethrown so a load replaced by a newer refresh
    // stops instead of setting an error.
    LaunchedEffect(refresh.intValue) { loading.value = true; error.value = null; try { uncertain.value = checkoutJournal.read().isNotBlank(); sessions.value = records(vm.api("/api/v1/stock-audits")) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { loading.value = false } }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // Back first clears a selected audit and only leaves the screen when nothing is selected.
        // Refresh is disabled while a load runs.
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton({ if (selected.value != null) selected.value = null else back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }; Text("Stock Audits", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge); IconButton({ refresh.intValue += 1 }, enabled=!loading.value) { Icon(Icons.Default.Refresh, "Refresh") } }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // While a start is uncertain, the same button opens recovery instead of the start
            // dialog.
            if ("STOCK_AUDIT_CREATE" in permissions) ErpButton({ if (uncertain.value) showRecovery.value = true else showStart.value = true }, Modifier.fillMaxWidth(), enabled=!loading.value) { Text(if (uncertain.value) "Review audit start" else "Start audit") }
            if ("STOCK_ADJUSTMENT_VIEW" in permissions) TextButton({ showAdjustments = true }, Modifier.align(Alignment.Start)) { Text("Adjustments") }
        }
        ErrorNotice(error.value)
        if (loading.value) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        BoxWithConstraints(Modifier.weight(1f)) { StockAuditsBoxContent(selected, loading, error, sessions, vm, refresh).invoke(this) }
    }
    // Both callbacks reload the list. A successful start also selects the new audit by its id.
    if (showStart.value) StartStockAuditDialog(vm, checkoutJournal, { showStart.value = false; refresh.intValue += 1 }) { audit -> showStart.value = false; selected.value = audit.getString("id"); refresh.intValue += 1 }
    // Clear empties the journal so a new start is allowed again; a failed write is shown as the
    // screen error. Review list leaves the journal untouched, so the button still opens recovery
    // afterwards.
    if (showRecovery.value) AlertDialog(onDismissRequest = { showRecovery.value = false }, confirmButton = { TextButton({ try { checkoutJournal.save(""); uncertain.value = false; showRecovery.value = false } catch (e: Exception) { error.value = e.message; showRecovery.value = false } }) { Text("Clear") } }, dismissButton = { TextButton({ showRecovery.value = false; selected.value = null; refresh.intValue += 1 }) { Text("Review list") } }, title = { Text("Previous start uncertain") }, text = { Text("A previous Start Audit request must be reviewed before another can be sent.") })
}

/**
 * Loads one audit and a page of at most 50 lines. Count and action dialogs call back when they
 * close.
 */
@Composable internal fun StockAuditDetail(model: ErpViewModel, id: String, refresh: Int, back: () -> Unit) {
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<org.json.JSONObject?>(null) }
    val audit = remember { mutableStateOf<org.json.JSONObject?>(null) }
    // Holds the line state filter sent to the server. The code refers to the values ALL and
    // VARIANCE.
    val filter = remember { mutableStateOf("ALL") }
    val query = remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(0) }
    val count = remember { mutableStateOf<org.json.JSONObject?>(null) }
    val action = remember { mutableStateOf<String?>(null) }
    val permissions = model.identity?.permissions ?: emptySet()
    // Every key change cancels the running load, and the 250 ms delay lets fast typing in the
    // query settle first. When the book is hidden, a VARIANCE filter is reset to ALL, which
    // re-keys the effect instead of fetching lines. A page past the end is clamped and refetched:
    // page 3 with totalPages 2 becomes 1, and totalPages 0 gives 0. Page 0 is never clamped.
    // result is cleared at the start, so the old lines vanish while loading.
    LaunchedEffect(id, refresh, query.value, filter.value, page.intValue) { loading.value = true; error.value = null; result.value = null; try { delay(250); val current = model.api("/api/v1/stock-audits/${encode(id)}") as JSONObject; audit.value = current; if (auditBookHidden(current) && filter.value == "VARIANCE") filter.value = "ALL" else { val value = model.api("/api/v1/stock-audits/${encode(id)}/lines?q=${encode(query.value.trim())}&state=${filter.value}&page=${page.intValue}&size=50") as JSONObject; if (page.intValue > 0 && page.intValue >= value.optInt("totalPages")) page.intValue = (value.optInt("totalPages") - 1).coerceAtLeast(0) else result.value = value } } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { loading.value = false } }
    LazyColumn(verticalArrangement=Arrangement.spacedBy(10.dp), contentPadding=PaddingValues(vertical=12.dp)) {
        item { with(StockAuditErrorItem(back, error, loading)) { this@item.invoke() } }
        audit.value?.let { current ->
            val hidden = auditBookHidden(current)
            item { with(StockAuditDetailPanel(current, hidden, permissions, action, loading, error)) { this@item.invoke() } }
            item { with(StockAuditFilters(hidden, query, page, filter)) { this@item.invoke() } }
            // The empty message appears only after a load has finished and returned no lines.
            if (!loading.value && result.value != null && records(result.value).isEmpty()) item { Text("No matching audit lines.") }
            val lines = records(result.value)
            // Rows are keyed by line id, so each line keeps its slot when the list changes.
            items(lines, key={ it.getString("id") }) { line -> StockAuditRow(line, hidden, current, permissions, count, loading, error) }
            // The pager appears only once a page has loaded, and it is disabled while another load
            // runs.
            result.value?.let { item { CustomerPager(page.intValue, it.optInt("totalPages"), !loading.value) { value -> page.intValue = value } } }
        }
    }
    // Dismissing and confirming do the same thing: close the dialog and call back.
    count.value?.let { AuditCountDialog(model, id, it, {count.value=null;back()}) { count.value=null;back() } }
    // Uses version 0 when the audit has not loaded.
    action.value?.let { AuditActionDialog(model, id, it, audit.value?.optLong("version") ?: 0, {action.value=null;back()}) { action.value=null;back() } }
}

@Composable internal fun StockAuditsSessionItem(item: JSONObject, selected: String?, onSelected: (String) -> Unit) {
    val id = item.customerText("id")
    // The selected session gets a 2 dp orange rounded border.
    Panel(Modifier.clickable { onSelected(id) }.then(if (id == selected) Modifier.border(2.dp, RetailOrange, RoundedCornerShape(8.dp)) else Modifier)) {
        Text(item.customerText("auditNumber"), fontWeight = FontWeight.Bold)
        // A blank scope label falls back to the humanized scope type.
        Text(item.customerText("scopeLabel").ifBlank { human(item.customerText("scopeType")) }, style = MaterialTheme.typography.bodySmall)
        CustomerValue("Status", human(item.customerText("status")))
        CustomerValue("Counted", "${item.optLong("countedLines")} of ${item.optLong("totalLines")}")
    }
}

/** One audit line; book quantity and variance stay hidden while a blind audit is being counted. */
@Composable internal fun StockAuditRow(line: JSONObject, hidden: Boolean, current: JSONObject, permissions: Set<String>, count: MutableState<JSONObject?>, loading: MutableState<Boolean>, error: MutableState<String?>) {
    Panel {
        Text(line.customerText("productName"), fontWeight = FontWeight.Bold)
        Text("${line.customerText("skuCode")} · ${line.customerText("batchCode")}", style = MaterialTheme.typography.bodySmall)
        if (!hidden) CustomerValue("Book quantity", line.opt("bookQuantity").stockNumber())
        // A null counted quantity reads "Not counted" rather than a number.
        CustomerValue("Counted", if (line.isNull("countedQuantity")) "Not counted" else line.opt("countedQuantity").stockNumber())
        // Variance is shown only for counted lines, and only when the book is visible.
        if (!hidden && !line.isNull("countedQuantity")) CustomerValue("Variance", line.opt("varianceQuantity").stockNumber())
        // Counting needs a countable audit and the create permission. The button is disabled
        // during a load or while any error is shown.
        if (auditCountable(current) && "STOCK_AUDIT_CREATE" in permissions) OutlinedButton(StockAuditCountAction(line, count), enabled = !loading.value && error.value == null) { with(StockAuditCountButtonLabel(line)) { invoke() } }
    }
}
