/*
 * Shows a dialog where a user posts customer account transactions and pages through that
 * customer's account ledger. Form values live in remembered MutableStates, and the top-level
 * helpers loadLedger, selectInvoice and postFrozen take those holders directly so they can change
 * them from coroutines. A submission is written to a CheckoutJournal before it is posted. While
 * that journaled request is pending, the form stays locked until a retry succeeds or the user
 * discards it. A successful post reloads the ledger at page 0 with the last applied query, and CSV
 * export writes that same query's download to a document the user picks.
 */
package com.renvedex.erp.android.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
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
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.data.ErpFailure
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Builds every piece of dialog state, two effects, the CSV launcher and the modal content, and
 * then overlays a receipt dialog whenever receiptFor is set.
 */
@Composable
fun CustomerAccountDialog(
    vm: ErpViewModel,
    customer: JSONObject,
    close: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // getString throws when the customer object has no "id", so the dialog cannot open for such a
    // customer.
    val customerId = customer.getString("id")
    // A null identity gives an empty permission set, so availableTypes is empty, type starts as ""
    // and the transaction form below is hidden.
    val allowedActions = vm.identity?.permissions.orEmpty()
    // Each entry pairs a type value (first) and a chip label (second) with the permission it needs
    // (third). Only entries whose permission the user holds are kept.
    val availableTypes = customerTransactions.filter { allowedActions.contains(it.third) }
    // The initial type is the first allowed value, or "" when none is allowed. It is remembered,
    // so later permission changes do not reset it.
    val typeState = remember { mutableStateOf(availableTypes.firstOrNull()?.first.orEmpty()) }
    var type by typeState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    var paymentDimension by remember { mutableStateOf("CASH") }
    val referenceState = remember { mutableStateOf("") }
    var reference by referenceState
    val reasonState = remember { mutableStateOf("") }
    var reason by reasonState
    var dueDate by remember { mutableStateOf("") }
    var creditPeriod by remember { mutableStateOf("") }
    var correction by remember { mutableStateOf("") }
    val invoiceSearchState = remember { mutableStateOf("") }
    var invoiceSearch by invoiceSearchState
    val linkedInvoiceState = remember { mutableStateOf<JSONObject?>(null) }
    var linkedInvoice by linkedInvoiceState
    var invoiceCandidates by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var invoiceSearching by remember { mutableStateOf(false) }
    var invoiceLookupError by remember { mutableStateOf<String?>(null) }
    val ledgerFromState = remember { mutableStateOf("") }
    var ledgerFrom by ledgerFromState
    val ledgerToState = remember { mutableStateOf("") }
    var ledgerTo by ledgerToState
    val ledgerStatusState = remember { mutableStateOf("ALL") }
    var ledgerStatus by ledgerStatusState
    val ledgerSearchState = remember { mutableStateOf("") }
    var ledgerSearch by ledgerSearchState
    val appliedQueryState = remember {
        mutableStateOf(customerLedgerQuery("", "", "ALL", ""))
    }
    var appliedQuery by appliedQueryState
    val pageState = remember { mutableIntStateOf(0) }
    var page by pageState
    val ledgerState = remember { mutableStateOf<JSONObject?>(null) }
    var ledger by ledgerState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val submitErrorState = remember { mutableStateOf<String?>(null) }
    var submitError by submitErrorState
    val successState = remember { mutableStateOf<String?>(null) }
    var success by successState
    val receiptForState = remember { mutableStateOf<JSONObject?>(null) }
    var receiptFor by receiptForState
    val receiptTitleState = remember { mutableStateOf("Account receipt") }
    var receiptTitle by receiptTitleState
    // The journal key combines server, store, user and customer, so a pending request is only
    // replayed in the same context. The remember keys rebuild the journal when any of these
    // change.
    val checkout = remember(vm.server, vm.identity?.storeId, vm.identity?.userId, customerId) {
        CheckoutJournal(
            context,
            "customer-account|${vm.server}|${vm.identity?.storeId}|${vm.identity?.userId}|$customerId"
        )
    }
    // A read failure is kept, not thrown. It disables editing (canEdit) and is reported under the form.
    val initialPending = remember(checkout) { runCatching { checkout.read() } }
    val pendingState = remember(checkout) {
        mutableStateOf(initialPending.getOrDefault(""))
    }
    var pending by pendingState
    // Editing is blocked while a post runs, while a journaled request is pending, and when the
    // journal could not be read.
    val canEdit = !submitting && pending.isEmpty() && initialPending.isSuccess
    // Only these two types show the invoice search. Other types post with an empty invoice id
    // unless one is still linked.
    val needsInvoice = type == "manual-credits" || type == "account-receivables"
    val ledgerBasePath = "/api/v1/read/customers/${encode(customerId)}/account-ledger"

    // The defaults reuse the current page and applied query, so Previous and Next keep the filters
    // that produced the page on screen.
    suspend fun loadLedger(targetPage: Int = page, query: String = appliedQuery) =
        loadLedger(vm, ledgerBasePath, pageState, appliedQueryState, loadingState, loadErrorState, ledgerState, targetPage, query)

    // Runs once on first composition and loads page 0 with the initial applied query built from
    // empty filters and status "ALL".
    LaunchedEffect(Unit) { loadLedger() }
    // Any change to the search text or the linked invoice cancels the running block, including its
    // delay, and starts a new one. That restart is what makes the 300 ms wait act as a debounce.
    LaunchedEffect(invoiceSearch, linkedInvoice) {
        invoiceCandidates = emptyList()
        invoiceLookupError = null
        // No lookup happens once an invoice is linked or while the trimmed search is under 3
        // characters. For example, "IN" clears the candidates and "INV" queries after the delay.
        if (linkedInvoice != null || invoiceSearch.trim().length < 3) {
            invoiceSearching = false
            return@LaunchedEffect
        }
        invoiceSearching = true
        try {
            // Debounce typing before querying the server.
            delay(300)
            val response = vm.api(
                "/api/v1/customers/${encode(customerId)}/account-invoices?q=" +
                    encode(invoiceSearch.trim())
            )
            invoiceCandidates = records(response)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            invoiceLookupError = failure.message
        } finally {
            invoiceSearching = false
        }
    }
    // Set right before the picker launches, so the result callback downloads the query that was
    // applied when the user clicked.
    var exportPath by remember { mutableStateOf("") }
    // The uri is null when the user cancels the picker, and nothing happens in that case.
    val createCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                // Export reuses the submitting flag, so the form and the save buttons stay
                // disabled while the file is written.
                submitting = true
                submitError = null
                try {
                    val file = vm.download(exportPath)
                    // openOutputStream can return null. The elvis then calls error(), which throws
                    // and is reported by the catch below.
                    context.contentResolver.openOutputStream(uri)?.use { it.write(file) }
                        ?: error("Selected file cannot be opened.")
                    success = "File exported."
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    submitError = failure.message ?: "File could not be exported."
                } finally {
                    submitting = false
                }
            }
        }
    }
    // Rebuilt on every recomposition with the literal id "validation". Only its success or failure
    // and its message are used: success enables Save, and failure flags the Amount field and shows
    // the message.
    val body = runCatching {
        customerReceiptBody(
            "validation",
            type,
            amount,
            paymentDimension,
            linkedInvoice?.let { customerText(it, "invoiceId") }.orEmpty(),
            reference,
            reason,
            dueDate,
            correction
        )
    }

    fun selectInvoice(invoice: JSONObject?) = selectInvoice(linkedInvoiceState, referenceState, typeState, reasonState, invoice)

    // Posts the journaled request; rejected requests are dropped from the journal unless they conflict.
    suspend fun postFrozen() = postFrozen(
        vm, customerId, checkout, submittingState, submitErrorState, pendingState, receiptForState, receiptTitleState,
        amountState, reasonState, referenceState, linkedInvoiceState, invoiceSearchState, successState, ledgerBasePath,
        pageState, appliedQueryState, loadingState, loadErrorState, ledgerState,
    )

    // The modal gets the title, the busy flag, the close action, a button row and the scrolling
    // content.
    CustomerModal(
        "${customerText(customer, "fullName")} account",
        submitting,
        close,
        {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Close is disabled while a post or an export runs.
                TextButton(onClick = close, enabled = !submitting) { Text("Close") }
                Button(
                    onClick = {
                        // The request is journaled before posting so it can be retried after a failure.
                        runCatching {
                            // The random id is created once per click and saved with the body.
                            // Retry then posts the stored JSON, so it sends the same id and fields
                            // even if the form has changed since.
                            JSONObject()
                                .put("type", type)
                                .put(
                                    "body",
                                    customerReceiptBody(
                                        UUID.randomUUID().toString(),
                                        type,
                                        amount,
                                        paymentDimension,
                                        linkedInvoice?.let { customerText(it, "invoiceId") }.orEmpty(),
                                        reference,
                                        reason,
                                        dueDate,
                                        correction
                                    )
                                )
                                .toString()
                                .also { checkout.save(it) }
                        }.onSuccess { frozen ->
                            pending = frozen
                            // Launched only after pending is set, because postFrozen reads the
                            // request from pending.value.
                            coroutineScope.launch { postFrozen() }
                        }.onFailure { submitError = it.message }
                    },
                    enabled = canEdit && body.isSuccess
                ) { Text("Save receipt") }
            }
        }
    ) {
        initialPending.exceptionOrNull()?.let {
            Text(it.message ?: "Pending receipt could not be read.", color = MaterialTheme.colorScheme.error)
        }
        success?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        submitError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Shown while a request is journaled. Discard clears the journal first, so pending is
        // cleared only when that write succeeds.
        if (pending.isNotEmpty()) {
            Text("Retry the same receipt until it succeeds, or discard it.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        runCatching { checkout.save("") }
                            .onSuccess { pending = "" }
                            .onFailure { submitError = "Pending receipt could not be discarded." }
                    },
                    enabled = !submitting
                ) { Text("Discard pending") }
                Button(
                    onClick = { coroutineScope.launch { postFrozen() } },
                    enabled = !submitting
                ) { Text("Retry receipt") }
            }
        }
        // With no allowed types, the chip row is empty and the transaction form stays hidden
        // because type is "".
        if (availableTypes.isEmpty()) Text("No customer account actions are available.")
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Switching type unlinks any invoice, which clears reference and reason through
            // selectInvoice(null), and also empties the search text.
            availableTypes.forEach { (value, label, _) ->
                FilterChip(
                    selected = type == value,
                    onClick = {
                        type = value
                        selectInvoice(null)
                        invoiceSearch = ""
                    },
                    label = { Text(label) },
                    enabled = canEdit
                )
            }
        }
        if (type.isNotEmpty()) {
            if (needsInvoice) {
                // Typing after an invoice is linked unlinks it, which also clears the reference
                // and reason it filled in.
                OutlinedTextField(
                    value = invoiceSearch,
                    onValueChange = {
                        invoiceSearch = it
                        if (linkedInvoice != null) selectInvoice(null)
                    },
                    label = { Text("Invoice") },
                    enabled = canEdit,
                    modifier = Modifier.fillMaxWidth()
                )
                val selected = linkedInvoice
                // Branch order matters: an in-flight search hides errors and results, and a linked
                // invoice hides the candidate list. "No customer-linked invoice found" shows only
                // after a finished search of 3 or more characters returns no rows.
                when {
                    invoiceSearching -> Text("Finding invoices…")
                    invoiceLookupError != null -> Text(
                        invoiceLookupError.orEmpty(),
                        color = MaterialTheme.colorScheme.error
                    )
                    selected != null -> Text("${customerText(selected, "invoiceNumber")} selected")
                    // Picking a candidate links it and puts its number in the search box. Because
                    // linkedInvoice is now non-null, the restarted effect clears the candidates
                    // and skips the lookup.
                    invoiceCandidates.isNotEmpty() -> invoiceCandidates.forEach { invoice ->
                        TextButton(
                            onClick = {
                                selectInvoice(invoice)
                                invoiceSearch = customerText(invoice, "invoiceNumber")
                            },
                            enabled = canEdit,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("${customerText(invoice, "invoiceNumber")} · ${money(invoice.opt("balanceDue"))} due")
                        }
                    }
                    invoiceSearch.trim().length >= 3 -> Text("No customer-linked invoice found.")
                }
            }
            // The error flag appears only after something is typed, so an empty form is not marked
            // invalid.
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                label = { Text("Amount") },
                enabled = canEdit,
                isError = amount.isNotBlank() && body.isFailure,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = paymentDimension,
                onValueChange = { paymentDimension = it },
                label = { Text("Payment mode") },
                enabled = canEdit,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = reference,
                onValueChange = { reference = it },
                label = { Text("Reference") },
                enabled = canEdit,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("Reason") },
                enabled = canEdit,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = dueDate,
                onValueChange = { dueDate = it },
                label = { Text("Due date") },
                enabled = canEdit,
                modifier = Modifier.fillMaxWidth()
            )
            // Shown only for manual credits. Each mode keeps its raw value and is labelled in
            // sentence case with spaces; for example, a mode "X_Y" is shown as "X y".
            if (type == "manual-credits") CustomerChoice(
                "Original payment correction",
                correction,
                customerCorrectionModes.map { it to it.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase) },
                canEdit
            ) { correction = it }
            OutlinedTextField(
                value = creditPeriod,
                onValueChange = { creditPeriod = it },
                label = { Text("Payment due period (days)") },
                enabled = canEdit,
                modifier = Modifier.fillMaxWidth()
            )
            // The validation message appears only after an amount has been entered, matching the
            // Amount error flag.
            body.exceptionOrNull()?.message?.takeIf { amount.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        Text("Receipts")
        // These four filter fields edit draft state only. The ledger and the export keep using the
        // applied query until Apply succeeds.
        OutlinedTextField(
            value = ledgerFrom,
            onValueChange = { ledgerFrom = it },
            label = { Text("From") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = ledgerTo,
            onValueChange = { ledgerTo = it },
            label = { Text("To") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = ledgerStatus,
            onValueChange = { ledgerStatus = it },
            label = { Text("Status") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = ledgerSearch,
            onValueChange = { ledgerSearch = it },
            label = { Text("Search") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    coroutineScope.launch {
                        // Apply passes reloadLedger the draft filter holders along with the ledger
                        // holders. The button is disabled while any load is running.
                        reloadLedger(vm, ledgerBasePath, pageState, appliedQueryState, loadingState, loadErrorState, ledgerState, ledgerFromState, ledgerToState, ledgerStatusState, ledgerSearchState)
                    }
                },
                enabled = !loading
            ) { Text("Apply") }
            // Export uses appliedQuery without page or size, so it reflects the last successful
            // load, not unapplied draft filters.
            TextButton(
                onClick = {
                    exportPath = "$ledgerBasePath?$appliedQuery"
                    createCsv.launch("customer-account-ledger.csv")
                },
                enabled = !loading && !submitting && ledger != null
            ) { Text("Export CSV") }
        }
        // Copied to a local val so the non-null branch can read it without further null checks.
        val loadedPage = ledger
        // While loading or after a failure, the previous page is hidden even though ledger still
        // holds it.
        when {
            loading -> Text("Loading receipts…")
            loadError != null -> Text(loadError.orEmpty(), color = MaterialTheme.colorScheme.error)
            loadedPage == null -> Text("No receipts loaded.")
            else -> {
                // A missing "content" array is treated as an empty page.
                val rows = loadedPage.optJSONArray("content")?.objects().orEmpty()
                if (rows.isEmpty()) Text("No receipts match the current filters.")
                rows.forEach { row ->
                    TextButton(
                        onClick = {
                            receiptTitle = "Account receipt"
                            receiptFor = row
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        CustomerValue(
                            "${customerText(row, "receiptNumber")} · ${customerText(row, "receiptType").replace('_', ' ')}",
                            money(row.opt("amount"))
                        )
                    }
                }
                // Previous is disabled at page 0, and Next is enabled only when the server reports
                // "hasNext". Because loadLedger updates page only on success, a failed load keeps
                // the old index.
                Row {
                    TextButton(
                        { coroutineScope.launch { loadLedger(page - 1) } },
                        enabled = page > 0
                    ) { Text("Previous") }
                    TextButton(
                        { coroutineScope.launch { loadLedger(page + 1) } },
                        enabled = loadedPage.optBoolean("hasNext", false)
                    ) { Text("Next") }
                }
            }
        }
    }
    // receiptFor is set either by tapping a ledger row or by the response of a successful post.
    receiptFor?.let { receipt ->
        CustomerReceiptDialog(receiptTitle, receipt) { receiptFor = null }
    }
}

/**
 * Lays out a label and a value in two equal-weight columns, top-aligned so wrapped text lines up.
 */
@Composable
fun CustomerValue(label: String, value: String) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }

/**
 * A read-only view of one receipt. It passes false as the busy flag, so Close is always available.
 */
@Composable
private fun CustomerReceiptDialog(
    title: String,
    data: JSONObject,
    close: () -> Unit
) {
    CustomerModal(
        title,
        false,
        close,
        {
            TextButton(onClick = close) { Text("Close") }
        }
    ) {
        // Each text field is shown only when non-blank, with underscores turned into spaces.
        // "customerName" and "customer" both map to "Customer", so both rows appear when both are
        // present.
        listOf(
            "receiptNumber" to "Receipt",
            "invoiceNumber" to "Invoice",
            "returnNumber" to "Return",
            "customerName" to "Customer",
            "customer" to "Customer",
            "storeName" to "Store",
            "receiptType" to "Transaction",
            "status" to "Status",
            "paymentMode" to "Payment mode",
            "refundMode" to "Refund mode",
            "referenceNumber" to "Reference",
            "dueDate" to "Due date",
            "reason" to "Reason",
            "createdBy" to "Created by"
        ).forEach { (key, label) ->
            val value = customerText(data, key)
            if (value.isNotBlank()) CustomerValue(label, value.replace('_', ' '))
        }
        // Every timestamp that is present gets its own "Date" row, so up to three can appear.
        listOf("occurredAt", "completedAt", "createdAt").forEach { key ->
            val value = customerText(data, key)
            if (value.isNotBlank()) CustomerValue("Date", formatTimestamp(value))
        }
        listOf(
            "amount" to "Amount",
            "balanceAfter" to "Balance after",
            "netPayable" to "Net payable",
            "grossAmount" to "Gross amount",
            "refundAmount" to "Refund amount",
            "creditReversed" to "Credit reversed",
            "advanceRestored" to "Advance restored",
            "changeRetainedAmount" to "Change retained",
            "customerAdvanceAfter" to "Advance after",
            "postInvoiceCreditOutstanding" to "Credit outstanding"
        ).forEach { (key, label) ->
            if (data.has(key) && !data.isNull(key)) {
                CustomerValue(label, money(data.opt(key)))
            }
        }
        // Each allocation row pairs an invoice number with the amount applied to it.
        data.optJSONArray("allocations")?.objects()?.forEach { allocation ->
            CustomerValue(customerText(allocation, "invoiceNumber"), money(allocation.opt("amount")))
        }
        data.optJSONArray("lines")?.objects()?.forEach { line ->
            HorizontalDivider()
            Text(customerText(line, "productName"))
            CustomerValue("Quantity", customerText(line, "quantity"))
            // opt returns null for a missing key, so the line falls back to "refundAmount" when
            // "lineTotal" is absent.
            CustomerValue("Amount", money(line.opt("lineTotal") ?: line.opt("refundAmount")))
        }
    }
}

/**
 * Requests ten rows of the given page, for example "path?q&page=2&size=10". On success it stores
 * the ledger, the page and the query together, so page and applied always describe the page on
 * screen. On failure it only sets the error, and a non-object response fails the cast and is
 * reported the same way.
 */
internal suspend fun loadLedger(
    vm: ErpViewModel,
    ledgerPath: String,
    page: MutableIntState,
    applied: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    ledger: MutableState<JSONObject?>,
    targetPage: Int,
    query: String,
) {
    // busy is cleared in finally, so every outcome, including cancellation, re-enables the
    // buttons.
    busy.value = true
    error.value = null
    try {
        ledger.value = vm.api("$ledgerPath?$query&page=$targetPage&size=10") as JSONObject
        page.intValue = targetPage
        applied.value = query
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        error.value = failure.message
    } finally {
        busy.value = false
    }
}

/**
 * Links or unlinks an invoice. It copies the invoice number into the reference and writes a
 * type-specific reason, and a null selection clears both. For example, type "credit-collections"
 * with invoice INV-7 gives "Credit payment collected against invoice INV-7".
 */
internal fun selectInvoice(
    invoice: MutableState<JSONObject?>,
    reference: MutableState<String>,
    type: MutableState<String>,
    reason: MutableState<String>,
    selected: JSONObject?,
) {
    invoice.value = selected
    reference.value = selected?.let { customerText(it, "invoiceNumber") }.orEmpty()
    var note = ""
    if (selected != null) {
        // type.value is read at call time, so callers must set the type before calling. The chip
        // handler does this before it unlinks.
        val prefix = when (type.value) {
            "manual-credits" -> "Invoice payment converted to credit"
            "credit-collections" -> "Credit payment collected against invoice"
            "account-receivables" -> "Separate account receivable"
            else -> "Customer advance received"
        }
        note = "$prefix ${reference.value}"
    }
    reason.value = note
}

// Posts the journaled request; rejected requests are dropped from the journal unless they conflict.
internal suspend fun postFrozen(
    vm: ErpViewModel,
    id: String,
    journal: CheckoutJournal,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<String>,
    receipt: MutableState<JSONObject?>,
    receiptTitle: MutableState<String>,
    amount: MutableState<String>,
    reason: MutableState<String>,
    reference: MutableState<String>,
    invoice: MutableState<JSONObject?>,
    invoiceQuery: MutableState<String>,
    notice: MutableState<String?>,
    ledgerPath: String,
    page: MutableIntState,
    applied: MutableState<String>,
    ledgerBusy: MutableState<Boolean>,
    ledgerError: MutableState<String?>,
    ledger: MutableState<JSONObject?>,
) {
    // Parses the pending JSON, then POSTs its body to the customer path named by its "type". On
    // success it clears the journal and the entered amount, reason, reference and invoice. Payment
    // mode, due date, correction and type are kept.
    busy.value = true
    error.value = null
    try {
        // Empty or malformed pending text throws here. That is not an ErpFailure, so the journal
        // is kept and only the message is shown.
        val request = JSONObject(pending.value)
        val response = vm.api(
            "/api/v1/customers/${encode(id)}/${request.getString("type")}",
            "POST",
            request.getJSONObject("body")
        )
        // If the response is not a JSON object, the cast throws before the journal is cleared, and
        // the request stays pending.
        receipt.value = response as JSONObject
        receiptTitle.value = "Account receipt"
        // The journal is cleared before the in-memory pending value, so a failed write leaves both
        // in place for a retry.
        journal.save("")
        pending.value = ""
        amount.value = ""
        reason.value = ""
        reference.value = ""
        invoice.value = null
        invoiceQuery.value = ""
        notice.value = "Receipt saved."
        // loadLedger catches its own failures into ledgerError, so a failed reload never marks the
        // saved receipt as failed.
        loadLedger(vm, ledgerPath, page, applied, ledgerBusy, ledgerError, ledger, 0, applied.value)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // Only a 400, 409 or 422 without the balance-conflict code drops the request. Other
        // statuses, network errors and that conflict keep it for Retry.
        if (failure is ErpFailure && listOf(400, 409, 422).contains(failure.status) &&
            failure.code != "CUSTOMER_BALANCE_REQUEST_CONFLICT"
        ) {
            try {
                journal.save("")
                pending.value = ""
            } catch (cleanup: Exception) {
                // A cleanup failure is recorded first, so the line below appends the server
                // message after a newline, giving for example "Could not clear the rejected
                // request: x" then "Invalid amount".
                error.value = "Could not clear the rejected request: " + cleanup.message
            }
        }
        error.value = (error.value?.let { "$it\n" } ?: "") + (failure.message ?: "Receipt could not be saved.")
    } finally {
        // Always clears the busy flag, which re-enables Retry, Discard and the form.
        busy.value = false
    }
}
