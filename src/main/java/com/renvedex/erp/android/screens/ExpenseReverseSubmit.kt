/*
 * Sends a reversal request for one expense row, using the reason the user typed. invoke is a
 * suspend function, so the caller must run it from a coroutine. It validates the reason, sets
 * busy, POSTs to the row's encoded id, then calls done. Any exception message goes to the error
 * state, and busy is always cleared when the call ends.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import org.json.JSONObject

internal class ExpenseReverseSubmit(private val vm: ErpViewModel, private val row: JSONObject, private val done: () -> Unit, private val reason: MutableState<String>, private val busy: MutableState<Boolean>, private val error: MutableState<String?>) { suspend operator fun invoke() {
        try {
            val body = JSONObject().put("reason", expenseReverseReason(reason).trim())
            // The body already holds the trimmed reason, but a blank reason throws here, so no
            // request is sent and the error becomes "Enter a reversal reason."
            require(expenseReverseReason(reason).isNotBlank()) { "Enter a reversal reason." }
            setExpenseReverseBusy(busy, true)
            vm.api("/api/v1/expenses/${encode(row.getString("id"))}/reverse", "POST", body)
            done()
        } catch (e: Exception) { setExpenseReverseError(error, e.message) } finally { setExpenseReverseBusy(busy, false) }
    } }

internal fun expenseReverseReason(state: MutableState<String>) = state.value
internal fun setExpenseReverseBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setExpenseReverseError(state: MutableState<String?>, value: String?) { state.value = value }
