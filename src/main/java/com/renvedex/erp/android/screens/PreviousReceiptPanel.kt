/*
 * Renders a warning for a stored pending receipt request and lets the user submit it again. The
 * pending string is parsed as JSON on each composition to show a transaction label and the body's
 * amount. The button launches submitFrozen on the given scope and hands it every receipt, form,
 * invoice and ledger state holder so that call can update all of them. The button is disabled
 * while busy is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Shows a pending receipt that has to be checked before starting another transaction. */
internal class PreviousReceiptPanel(
    private val scope: CoroutineScope,
    private val pending: MutableState<String>,
    private val vm: ErpViewModel,
    private val id: String,
    private val journal: CheckoutJournal,
    private val ledgerPath: String,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val receipt: MutableState<JSONObject?>,
    private val receiptTitle: MutableState<String>,
    private val amount: MutableState<String>,
    private val reason: MutableState<String>,
    private val reference: MutableState<String>,
    private val invoice: MutableState<JSONObject?>,
    private val invoiceQuery: MutableState<String>,
    private val notice: MutableState<String?>,
    private val page: MutableIntState,
    private val applied: MutableState<String>,
    private val ledgerBusy: MutableState<Boolean>,
    private val ledgerError: MutableState<String?>,
    private val ledger: MutableState<JSONObject?>,
) {
    @Composable operator fun invoke(panel: ColumnScope) {
        Text("Previous receipt needs confirmation", fontWeight = FontWeight.Bold)
        // Malformed or empty pending text gives null here instead of throwing, so body and
        // transaction become null and the label part falls back to an empty string.
        val parsed = runCatching { JSONObject(pending.value) }.getOrNull()
        val body = parsed?.optJSONObject("body")
        // Each pair is matched on its first element against the request's type, and the second
        // element is the label shown.
        val transaction = customerTransactions.firstOrNull { it.first == parsed?.optString("type") }
        Text(
            transaction?.second.orEmpty() + " · " + money(body?.opt("amount")),
        )
        Text(
            "Retry checks the same receipt request. Review the result before starting another transaction.",
            style = MaterialTheme.typography.bodySmall,
        )
        // This reads from state, so the button recomposes and becomes clickable again once busy is
        // cleared.
        val enabled = !busy.value
        Primary(
            "Check previous receipt",
            enabled,
            {
                // The click handler only starts the coroutine and returns; the work runs on scope.
                scope.launch {
                    submitFrozen(
                        vm,
                        id,
                        journal,
                        busy,
                        errorMessage,
                        pending,
                        receipt,
                        receiptTitle,
                        amount,
                        reason,
                        reference,
                        invoice,
                        invoiceQuery,
                        notice,
                        ledgerPath,
                        page,
                        applied,
                        ledgerBusy,
                        ledgerError,
                        ledger,
                    )
                }
            },
        )
    }
}
