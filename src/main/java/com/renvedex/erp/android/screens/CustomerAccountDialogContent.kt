/*
 * Renders the customer account receipt form and the account ledger inside a dialog column, with
 * every value held in state supplied by the caller. The receipt part shows status messages, a
 * panel for a pending earlier receipt, the transaction type, an invoice search, the amount with a
 * payment mode or due date, correction options, reference and reason, and the failure from the
 * precomputed valid result. The ledger part filters by dates, account type and search text,
 * reloads or exports through ledgerPath, and pages through movements. Each movement can open its
 * document by writing into the shared receipt and receiptTitle states.
 */
package com.renvedex.erp.android.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns no remembered state of its own: every field, flag and list is a holder passed in, so the
 * caller decides lifetimes and can read every value the form edits.
 */
@Composable
internal fun ColumnScope.CustomerAccountDialogContent(
    restored: Result<CustomerAccountApplication?>,
    transactions: List<Triple<String, String, String>>,
    canEdit: Boolean,
    credit: Boolean,
    customer: JSONObject,
    valid: Result<CustomerAccountApplication>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    pending: MutableState<String>,
    scope: CoroutineScope,
    vm: ErpViewModel,
    id: String,
    journal: CheckoutJournal,
    ledgerPath: String,
    receipt: MutableState<JSONObject?>,
    receiptTitle: MutableState<String>,
    amount: MutableState<String>,
    reason: MutableState<String>,
    reference: MutableState<String>,
    invoice: MutableState<JSONObject?>,
    invoiceQuery: MutableState<String>,
    page: MutableIntState,
    applied: MutableState<String>,
    ledgerBusy: MutableState<Boolean>,
    ledgerError: MutableState<String?>,
    ledger: MutableState<JSONObject?>,
    type: MutableState<String>,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    exportPath: MutableState<String?>,
    permissions: Set<String>,
    invoiceError: MutableState<String?>,
    searching: MutableState<Boolean>,
    invoices: MutableState<List<JSONObject>>,
    payment: MutableState<String>,
    due: MutableState<String>,
    correction: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    accountType: MutableState<String>,
    search: MutableState<String>
    ) {
            // Dialog-wide messages and the busy bar come first, above both the receipt form and
            // the ledger.
            ErrorNotice(error.value)
            notice.value?.let { Text(it) }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A failed restore is only reported here, with the failure's message appended to the
            // fixed text.
            restored.exceptionOrNull()?.let { failure ->
                ErrorNotice(
                    "Unable to recover the previous receipt request. Receipt entry is locked: ${failure.message}"
                )
            }
            // PreviousReceiptPanel returns a content lambda that is invoked with the panel's
            // receiver through (this); it is handed the form fields and the ledger holders as well
            // as the pending value.
            if (pending.value.isNotEmpty()) Panel {
                PreviousReceiptPanel(scope, pending, vm, id, journal, ledgerPath, busy, error, receipt, receiptTitle, amount, reason, reference, invoice, invoiceQuery, notice, page, applied, ledgerBusy, ledgerError, ledger)(this)
            }
            // Always shown; LedgerPanelContent shows a loading line until the ledger result
            // arrives.
            Panel { LedgerPanelContent(ledger) }
            // The whole receipt form, from the transaction choice down to the invoice hint,
            // renders only when at least one transaction type is offered.
            if (transactions.isNotEmpty()) {
            // Each triple supplies its first element as the value and its second as the label; the
            // third element is not used here.
            CustomerChoice(
                "Transaction",
                type.value,
                transactions.map { it.first to it.second },
                canEdit
            ) {
                type.value = it
                // The current invoice is passed back through selectInvoice together with the newly
                // chosen type.
                selectInvoice(invoice, reference, type, reason, invoice.value)
            }
            Entry(
                "Search completed invoice number",
                invoiceQuery.value,
                {
                    invoiceQuery.value = it
                    // Editing the search drops any previously selected invoice
                    selectInvoice(invoice, reference, type, reason, null)
                },
                enabled = canEdit
            )
            Text(
                "Only completed sale invoices for this customer and active store. Type at least 3 characters.",
                style = MaterialTheme.typography.bodySmall
            )
            ErrorNotice(invoiceError.value)
            if(searching.value){LinearProgressIndicator(Modifier.fillMaxWidth())}
            // Results appear only with no invoice chosen, a trimmed query of at least 3
            // characters, no search running and no search error; for example " ab " trims to
            // length 2 and shows nothing.
            if (invoice.value == null && invoiceQuery.value.trim().length >= 3 && !searching.value && invoiceError.value == null
            ) {
            if(invoices.value.isEmpty()){Text("No completed invoices found.",style = MaterialTheme.typography.bodySmall)}
                // Choosing a candidate puts its invoice number into the query and empties the
                // results; with an invoice now set, this list and the hint near the end of the
                // form both hide.
                invoices.value.forEach { candidate ->
                    DropdownMenuItem(
                        text = { InvoiceOptionText(candidate) },
                        onClick = {
                            selectInvoice(invoice, reference, type, reason, candidate)
                            invoiceQuery.value = customerText(candidate, "invoiceNumber")
                            invoices.value = emptyList()
                        },
                        enabled = canEdit
                    )
                }
            }
        Entry("Amount", amount.value, { amount.value = it }, enabled = canEdit)
        // Credit receipts ask for a due date instead of a tender; tender labels only swap
        // underscores for spaces, so BANK_TRANSFER reads "BANK TRANSFER".
        if (!credit) CustomerChoice(
            "Payment mode",
            payment.value,
            listOf("CASH", "UPI", "CARD", "BANK_TRANSFER", "CHEQUE").map { it to it.replace('_', ' ') },
            canEdit
        ) { payment.value = it }
        else CustomerDate("Due date", due.value, canEdit) { due.value = it }
        // Each correction mode label is lower-cased, spaced and capitalised, so a value shaped
        // like ABC_DEF reads "Abc def".
        if (type.value == "manual-credits") {
            CustomerChoice(
                "Original payment correction",
                correction.value,
                customerCorrectionModes.map { mode ->
                    mode to mode.lowercase().replace('_', ' ')
                        .replaceFirstChar(Char::uppercase)
                },
                canEdit
            ) { correction.value = it }
            Text(
                "Refund options reduce the original tender. Short payment records an unpaid difference without a refund movement.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Input is cut to 100 characters even when pasted, and the field is read-only for manual
        // credits.
        Entry(
            "Reference number",
            reference.value,
            { reference.value = it.take(100) },
            enabled = canEdit && type.value != "manual-credits"
        )
        // Reason text is cut to 500 characters.
        Entry("Reason", reason.value, { reason.value = it.take(500) }, enabled = canEdit)
        // optBoolean yields false when the key is absent, so a customer without an "active" field
        // also gets this warning.
        if (!customer.optBoolean("active")) {
            Text(
                "Activate this customer before posting a receipt.",
                color = MaterialTheme.colorScheme.error
            )
        }
        // The validation failure stays hidden until an amount is typed; a failure with no message
        // shows as empty text.
        if (amount.value.isNotBlank()) {
            valid.exceptionOrNull()?.let { failure ->
                Text(
                    failure.message.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Typed search text with no selected invoice produces this prompt.
        if (invoiceQuery.value.isNotBlank() && invoice.value == null) {
            Text(
                "Select an invoice from the results or clear the search.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        }
        HorizontalDivider()
        Text("Customer account ledger", style = MaterialTheme.typography.titleLarge)
        Text(
            "POS advance, account advance and credit movements.",
            style = MaterialTheme.typography.bodySmall
        )
        // Filters and both buttons lock while the ledger loads or any other work is busy.
        val canLoadLedger = !ledgerBusy.value && !busy.value
        CustomerDate("From", from.value, canLoadLedger) { from.value = it }
        CustomerDate("To", to.value, canLoadLedger) { to.value = it }
        CustomerChoice("Account", accountType.value, listOf(
            "ALL" to "All",
            "ADVANCE" to "Advance",
            "CREDIT" to "Credit"
        ), canLoadLedger) { accountType.value = it }
        Entry(
            "Receipt, invoice or movement",
            search.value,
            { search.value = it },
            enabled = canLoadLedger
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { scope.launch {
                    // Reload receives the filter holders themselves, so it reads whatever the
                    // fields hold at the moment Apply is tapped.
                    reloadLedger(vm, ledgerPath, page, applied, ledgerBusy, ledgerError, ledger, from, to, accountType, search)
                } },
                enabled = !ledgerBusy.value && !busy.value
            ) { Text("Apply") }
            OutlinedButton(
                onClick = {
                    try {
                        // The export path is built before the save picker opens; if building the
                        // query throws, the picker never opens and the message lands in error.
                        exportPath.value = "$ledgerPath/export?" + customerLedgerQuery(from.value, to.value, accountType.value, search.value)
                        saveFile.launch("customer-account-ledger.csv")
                    } catch (e: Exception) {
                        error.value = e.message
                    }
                },
                enabled = !busy.value && !ledgerBusy.value
            ) { Text("Export") }
        }
        ErrorNotice(ledgerError.value)
        if (ledgerBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A missing result or missing "content" array gives an empty row list.
        val rows = ledger.value?.optJSONArray("content")?.objects().orEmpty()
        // The empty message needs a loaded result, no rows and no load in progress, so it does not
        // flash during loading.
        if (ledger.value != null && rows.isEmpty() && !ledgerBusy.value) {
            Text("No account movements found.")
        }
        rows.forEach { movement -> Panel {
            MovementPanelContent(movement, permissions, scope, vm, busy, error, receipt, receiptTitle)
        } }
        // The count and pager appear only when totalElements is above zero; paging passes
        // applied.value rather than rebuilding a query from the current filter fields.
        ledger.value?.takeIf { it.optInt("totalElements") > 0 }?.let { result ->
            Text("${result.optInt("totalElements")} movements")
            CustomerPager(
                page.intValue,
                result.optInt("totalPages"),
                !ledgerBusy.value && !busy.value
            ) { scope.launch { loadLedger(vm, ledgerPath, page, applied, ledgerBusy, ledgerError, ledger, it, applied.value) } }
        }
    }

/** A receipt request checked by the form, or restored from the journal: its type and body. */
internal class CustomerAccountApplication(val type: String, val body: JSONObject)

/** The account balances the ledger page reports. */
@Composable
internal fun LedgerPanelContent(ledger: MutableState<JSONObject?>) {
    Text("Account balance", fontWeight = FontWeight.Bold)
    /**
     * A null ledger means nothing has loaded yet, so no balances are shown.
     */
    val data = ledger.value
    if (data == null) Text("Loading account…")
    else {
        CustomerValue("Advance", money(data.opt("advanceBalance")))
        CustomerValue("Credit outstanding", money(data.opt("creditOutstanding")))
    }
}

/**
 * Shows the invoice number and its balance due, for example "INV-1 · 10.00 due" given those two
 * fields.
 */
@Composable
internal fun InvoiceOptionText(candidate: JSONObject) =
    Text("${customerText(candidate, "invoiceNumber")} · ${money(candidate.opt("balanceDue"))} due")

/**
 * One ledger movement. Its document opens from the movement itself for an account receipt, or is
 * loaded from the POS for a return or an invoice (with POS_RECEIPT_VIEW).
 */
@Composable
internal fun MovementPanelContent(
    movement: JSONObject,
    permissions: Set<String>,
    scope: CoroutineScope,
    vm: ErpViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    receipt: MutableState<JSONObject?>,
    receiptTitle: MutableState<String>,
) {
    // The header joins receipt number and receipt type, with underscores in the type shown as
    // spaces, and shows the amount on the right.
    CustomerValue(
        "${customerText(movement, "receiptNumber")} · ${customerText(movement, "receiptType").replace('_', ' ')}",
        money(movement.opt("amount"))
    )
    val receiptId = customerText(movement, "receiptId")
    val returnId = customerText(movement, "returnId")
    val invoiceId = customerText(movement, "invoiceId")
    // A receipt id opens the movement JSON itself as the receipt; otherwise a button appears only
    // with POS_RECEIPT_VIEW and a return or invoice id, and with neither there is no button.
    if (receiptId.isNotBlank()) TextButton(
        { receiptTitle.value = "Account receipt"; receipt.value = movement },
        enabled = !busy.value
    ) { ReceiptButtonLabel(receiptId, returnId)(this) } else if ("POS_RECEIPT_VIEW" in permissions && (returnId.isNotBlank() || invoiceId.isNotBlank())) TextButton(
        {
            // A return takes precedence over an invoice and is looked up by its encoded return
            // number, not its id.
            val path = if (returnId.isNotBlank()) "/api/v1/pos/returns?returnNumber=${encode(customerText(movement, "returnNumber"))}"
            else "/api/v1/pos/receipts/${encode(invoiceId)}"
            // The detail loads in a coroutine that is given the busy and error holders along with
            // the receipt states to fill.
            scope.launch { loadReceiptDetail(vm, path, receiptId, returnId, busy, error, receipt, receiptTitle) }
        },
        enabled = !busy.value
    ) { ReceiptButtonLabel(receiptId, returnId)(this) }
}
