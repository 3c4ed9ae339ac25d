/*
 * Builds a ledger query from the four filter fields and passes it to loadLedger with page index 0,
 * along with the ledger state holders. Any exception from either step is written to ledgerError.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

/** Refetches the first ledger page with the current filter controls. */
internal suspend fun reloadLedger(
    vm: ErpViewModel,
    ledgerPath: String,
    page: MutableIntState,
    applied: MutableState<String>,
    ledgerBusy: MutableState<Boolean>,
    ledgerError: MutableState<String?>,
    ledger: MutableState<JSONObject?>,
    from: MutableState<String>,
    to: MutableState<String>,
    accountType: MutableState<String>,
    search: MutableState<String>,
) {
    try {
        val query = customerLedgerQuery(
            from.value,
            to.value,
            accountType.value,
            search.value,
        )
        // Page 0 makes every reload start from the first page, whatever page currently holds.
        loadLedger(
            vm,
            ledgerPath,
            page,
            applied,
            ledgerBusy,
            ledgerError,
            ledger,
            0,
            query,
        )
    } catch (error: Exception) {
        ledgerError.value = error.message
    }
}
