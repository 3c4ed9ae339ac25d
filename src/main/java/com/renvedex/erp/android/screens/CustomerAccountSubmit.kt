/*
 * Exposes the posting step of a customer account receipt as a suspend function that forwards all
 * its state holders to postFrozen unchanged.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

/**
 * It must be called from a coroutine. It adds no checks of its own, so the journal, pending and
 * ledger holders change only as postFrozen changes them.
 */
internal suspend fun submitFrozen(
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
    // Arguments go through in the same order that onButtonClick uses for its own postFrozen call.
    postFrozen(
        vm, id, journal, busy, error, pending, receipt, receiptTitle, amount, reason, reference, invoice,
        invoiceQuery, notice, ledgerPath, page, applied, ledgerBusy, ledgerError, ledger,
    )
}
