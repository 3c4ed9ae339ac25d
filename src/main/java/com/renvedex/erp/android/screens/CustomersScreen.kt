/*
 * Shows the customer list: it loads customer JSON records from the API, filters and ranks them
 * against a search string, shows 15 per page, and opens dialogs for editing, account viewing,
 * status changes and sending a card. CustomersScreen owns the list, busy, error and loaded states
 * and passes them to loadCustomers, which fills them in. A single action string, together with the
 * selected record, decides which dialog is drawn. When a changing dialog finishes, it clears the
 * action, shows its notice and triggers a reload. The other composables are shared pieces: a modal
 * frame, a dropdown choice, a checkbox row, a pager and a date picker button.
 */
package com.renvedex.erp.android.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.retailIvory
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CustomersScreen(vm: ErpViewModel, onCreate: (() -> Unit)?, back: () -> Unit) {
    // The list, busy, error and loaded states are kept as MutableState objects, not only as
    // delegates, so that loadCustomers can write to them directly.
    val customerList = remember { mutableStateOf(listOf<JSONObject>()) }
    var customers by customerList
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var message by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(0) }
    var action by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    // With no identity the set is empty, so every permission-gated button stays disabled.
    val permissions = vm.identity?.permissions ?: emptySet()
    suspend fun load() = loadCustomers(vm, busyState, errorState, customerList, loadedState)
    // Keyed on Unit, so it loads once on first composition; later loads come only from the refresh
    // button and from dialog completions.
    LaunchedEffect(Unit) {
        load()
    }
    // Recomputed only when the list or the search changes. Records with a negative score are
    // dropped, and the rest sort by ascending score, then by lowercased full name; scores 2, 0 and
    // -1 give the score-0 record first, then the score-2 record, with the -1 record left out.
    val visible = remember(customers, search) {
        customers.map { it to customerSearchScore(it, search) }
            .filter { it.second >= 0 }
            .sortedWith(compareBy<Pair<JSONObject, Int>> { it.second }.thenBy { customerText(it.first, "fullName").lowercase() })
            .map { it.first }
    }
    val pageSize = 15
    // Ceiling division with a floor of one page: 31 records give (31+14)/15 = 3 pages, and 0
    // records give 0, which is raised to 1.
    val pageCount = ((visible.size + pageSize - 1) / pageSize).coerceAtLeast(1)
    // The stored page can go past the end after a reload or filter shrinks the list; with page 4
    // and 2 pages, index 1 is shown, while page itself keeps its value.
    val currentPage = page.coerceAtMost(pageCount - 1)
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Icon(Icons.Default.ArrowBack, null) }; Text("Customers", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { scope.launch { load() } }, enabled = !busy) { Icon(Icons.Default.Refresh, null) }
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // selected is cleared first, so CustomerEditDialog receives null as its record
                    // for this button, unlike the card's Edit button.
                    if ("CUSTOMER_CREATE" in permissions) Button(onClick = { selected = null; action = "edit" }, enabled = !busy) { Text("Add customer") }
                    onCreate?.let { OutlinedButton(onClick = it, enabled = !busy) { Text("New") } }
                }
            }
            item { if (loaded) Text("${customers.size} customers", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Each search edit returns to the first page, so a narrower result set is not viewed
            // from a page that no longer exists.
            item { Entry("Search", search, { search = it; page = 0 }) }
            item {
                ErrorNotice(error)
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Checked only after a successful load, so the empty message never shows before the
            // first fetch completes.
            if (loaded && visible.isEmpty()) item { Text("No customers match the current filters.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Shows the slice for the current page (page 2 gives records 30 to 44). Each record
            // must have a string "id" for the list key, because getString throws when it is
            // missing.
            items(visible.drop(currentPage * pageSize).take(pageSize), key = { it.getString("id") }) { customer ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${customerText(customer, "customerCode")} · ${customerText(customer, "fullName")}", fontWeight = FontWeight.Bold)
                        Text(customerText(customer, "phone"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (customer.optBoolean("goldenPlatinum")) Text("Platinum", fontWeight = FontWeight.Bold)
                        if (customer.optBoolean("goldenCustomer")) Text("Golden", fontWeight = FontWeight.Bold)
                        Text(customerText(customer, "addressLine"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        LazyRow(
                            Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            item { TextButton(onClick = { selected = customer; action = "account" }, enabled = !busy && "CUSTOMER_VIEW" in permissions) { Text("Account") } }
                            item { TextButton(onClick = { selected = customer; action = "edit" }, enabled = !busy && "CUSTOMER_UPDATE" in permissions) { Text("Edit") } }
                            // The label follows the record's current active flag, matching the
                            // title that CustomerActionDialog will compute.
                            item { TextButton(onClick = { selected = customer; action = "status" }, enabled = !busy && "CUSTOMER_STATUS_MANAGE" in permissions) { Text(if (customer.optBoolean("active")) "Deactivate" else "Activate") } }
                            // The Send button is shown only for records with a non-blank phone,
                            // because the send dialog addresses that number.
                            if (customerText(customer, "phone").isNotBlank()) item { TextButton(onClick = { selected = customer; action = "send" }, enabled = !busy && "CUSTOMER_CARD_SEND" in permissions) { Text("Send") } }
                        }
                    }
                }
            }
            // The pager hands over page ± 1 unclamped, so the result is kept within 0 to pageCount
            // - 1 here.
            if (visible.isNotEmpty()) item { CustomerPager(currentPage, pageCount, !busy) { page = it.coerceIn(0, pageCount - 1) } }
        }
    }
    // An empty action draws no dialog. "send", "status" and "account" use selected!!, which is
    // safe because the card buttons set selected together with action; "edit" accepts null. The
    // three changing dialogs clear action, post their notice and reload, while the account dialog
    // only closes.
    when (action) {
        "edit" -> CustomerEditDialog(vm, selected, { action = "" }, { notice -> action = ""; message = notice; scope.launch { load() } })
        "send" -> CustomerActionDialog(vm, selected!!, action, { action = "" }, { notice -> action = ""; message = notice; scope.launch { load() } })
        "status" -> CustomerActionDialog(vm, selected!!, action, { action = "" }, { notice -> action = ""; message = notice; scope.launch { load() } })
        "account" -> CustomerAccountDialog(vm, selected!!, { action = "" })
    }
}

/**
 * Sets busy and clears the old error. On success it replaces the list and marks it loaded; on
 * failure the previous list stays and the exception message becomes the error. Cancellation is
 * rethrown so the coroutine still cancels, and busy is always reset in finally.
 */
internal suspend fun loadCustomers(
    vm: ErpViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    customers: MutableState<List<JSONObject>>,
    loaded: MutableState<Boolean>,
) {
    busy.value = true; error.value = null
    try { customers.value = records(vm.api("/api/v1/customers")); loaded.value = true }
    catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error.value = failure.message }
    finally { busy.value = false }
}

/**
 * Confirmation dialog that either sends the customer card or flips the active status by POSTing to
 * the matching endpoint. On success it reports a notice through done. On failure it stays open
 * with the error, and while busy it cannot be dismissed.
 */
@Composable
private fun CustomerActionDialog(model: ErpViewModel, customer: JSONObject, action: String, close: () -> Unit, done: (String) -> Unit) {
    var reason by remember { mutableStateOf("Customer requested customer card") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered for the dialog's lifetime, so a retry after a failure sends the same idempotency
    // key.
    val requestId = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // The action is checked first, so "send" always gets the send title whatever the active flag;
    // any other action is treated as a status toggle.
    val title = when {
        action == "send" -> "Send customer card"
        customer.optBoolean("active") -> "Deactivate customer"
        else -> "Activate customer"
    }
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            Button(
                onClick = {
                    if (!busy) scope.launch {
                        busy = true
                        error = null
                        try {
                            val body = JSONObject().put("idempotencyKey", requestId)
                            val path =
                                if (action == "send") "/api/v1/customers/${customerText(customer, "id")}/send-whatsapp"
                                else "/api/v1/customers/${customerText(customer, "id")}/status"
                            // A blank reason falls back to the default text. The status is sent as
                            // the string form of the negated active flag, so an active customer
                            // sends "false".
                            if (action == "send") body.put(
                                "reason",
                                reason.trim().ifBlank { "Customer requested customer card" })
                            else body.put("status", (!customer.optBoolean("active")).toString())
                            // If this throws, done is never called and the dialog stays open
                            // showing the message.
                            model.api(path, "POST", body)
                            // The wording reads the active flag as it was before the request, so a
                            // customer who was active reports "deactivated".
                            done(
                                if (action == "send") "Customer card sent."
                                else "Customer ${if (customer.optBoolean("active")) "deactivated" else "activated"}."
                            )
                        } catch (failure: CancellationException) {
                            // Rethrown so that leaving the composition cancels the request instead
                            // of reporting it as an error.
                            throw failure
                        } catch (failure: Exception) {
                            error = failure.message
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && (action != "send" || reason.isNotBlank())
            ) {
                Text(if (action == "send") "Send" else title)
            }
        },
        dismissButton = {
            TextButton(onClick = close, enabled = !busy) { Text("Cancel") }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(customerText(customer, "fullName"))
                if (action == "send") {
                    Text("Send the customer card to ${customerText(customer, "phone")} on WhatsApp.")
                    Entry("Reason", reason, {
                        // The reason is capped at 250 characters as it is typed.
                        reason = it.take(250)
                    }, enabled = !busy)
                } else {
                    Text("$title?")
                }
                ErrorNotice(error)
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    )
}

/**
 * Near full-height dialog frame with a fixed title, a scrolling body and a footer row aligned to
 * the end. While busy, back presses, outside taps and dismiss requests are all ignored.
 */
@Composable
fun CustomerModal(
    title: String,
    busy: Boolean,
    close: () -> Unit,
    footer: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Dialog(
        onDismissRequest = {
            if (!busy) close()
        },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
            usePlatformDefaultWidth = false
        )
    ) {
        // The platform default width is turned off above, so the width is capped at 760dp here,
        // with 94% of the window height.
        Surface(
            modifier = Modifier
                .padding(12.dp)
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.94f),
            shape = MaterialTheme.shapes.large, color = retailIvory
        ) {
            Column {
                Text(
                    title, modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleLarge
                )
                // weight(1f) gives the body only the height left over, so long content scrolls and
                // the footer stays on screen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = content
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.End
                ) { footer() }
            }
        }
    }
}

/**
 * Dropdown for (key, label) pairs. The button shows the label whose key equals value, and picking
 * an item passes its key to change and closes the menu.
 */
@Composable
fun CustomerChoice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean = true,
    change: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth()
            ) {
                // A value that matches no key, such as an empty string, shows a placeholder built
                // from the lowercased label.
                Text(
                    options.firstOrNull { it.first == value }?.second
                        ?: "Select ${label.lowercase()} ▾"
                )
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { (key, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = {
                            change(key)
                            expanded = false
                        })
                }
            }
        }
    }
}

/**
 * Checkbox with a text label; taps pass the new checked value straight to change.
 */
@Composable
fun CustomerCheck(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    change: (Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = change, enabled = enabled)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Zero-based pager shown as one-based. Each button is disabled at its end, and change receives
 * page ± 1 without clamping.
 */
@Composable
fun CustomerPager(page: Int, pageCount: Int, enabled: Boolean, change: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        TextButton(onClick = { change(page - 1) }, enabled = enabled && page > 0) { Text("<") }
        // Page 0 of 3 shows "1 / 3"; a page count of zero or less still shows 1 as the total.
        Text("${page + 1} / ${pageCount.coerceAtLeast(1)}")
        TextButton(
            onClick = { change(page + 1) },
            enabled = enabled && page + 1 < pageCount
        ) { Text(">") }
    }
}

/**
 * Date field that holds an ISO yyyy-MM-dd string. It opens the platform date picker and writes the
 * chosen date back as text, and a clear button sets the value to empty.
 */
@Composable
fun CustomerDate(
    label: String,
    value: String,
    enabled: Boolean = true,
    change: (String) -> Unit
) {
    // The platform DatePickerDialog needs an Android Context, so it is captured here during
    // composition.
    val context = LocalContext.current
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = {
                    // Start the picker at the current value, or today if it does not parse.
                    val initial = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now())
                    DatePickerDialog(
                        context,
                        { _, yearValue, monthValue, dayValue ->
                            change(
                                LocalDate.of(
                                    yearValue,
                                    monthValue + 1,
                                    dayValue
                                ).toString()
                            )
                        },
                        initial.year,
                        initial.monthValue - 1,
                        initial.dayOfMonth
                    ).show()
                },
                enabled = enabled,
                modifier = Modifier.weight(1f)
            ) {
                // A blank value shows the placeholder; otherwise the stored string is shown as it
                // is.
                Text(if (value.isBlank()) "Select date" else value)
            }
            // The clear button is shown only when there is a value to clear.
            if (value.isNotBlank()) {
                TextButton(onClick = { change("") }, enabled = enabled) {
                    Text("×")
                }
            }
        }
    }
}
