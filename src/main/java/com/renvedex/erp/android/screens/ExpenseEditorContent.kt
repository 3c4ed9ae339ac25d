/*
 * Renders the footer row of the expense editor: a cancel control and a save button that sends the
 * form to the expenses API. All form values live in MutableState holders passed in by the caller,
 * and small top-level functions read and write them. The save lambda runs in the given coroutine
 * scope and follows a fixed order: build the JSON body, validate the description, set busy, call
 * the API, then run done. Busy disables both controls while the request is in flight, and any
 * failure is written to the error state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The class owns no state of its own; every MutableState belongs to the caller, so changes made
 * here appear in the caller's UI.
 */
internal class ExpenseEditorContent(private val close: () -> Unit, private val scope: CoroutineScope, private val existing: JSONObject, private val vm: ErpViewModel, private val done: () -> Unit, private val busy: MutableState<Boolean>, private val date: MutableState<String>, private val category: MutableState<String>, private val description: MutableState<String>, private val payee: MutableState<String>, private val mode: MutableState<String>, private val reference: MutableState<String>, private val amount: MutableState<String>, private val tax: MutableState<String>, private val inclusive: MutableState<Boolean>, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke() { Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {

            // Reading busy during composition ties this control's enabled flag to it, so the
            // control is disabled while a save is running.
            BarcodeFooterCancel(close = close, enabled = !expenseEditorBusy(busy))

            Spacer(Modifier.width(8.dp))

            // The keys cover only scope, existing, vm and done, but the lambda reads the form
            // states when it runs, so each click sends the current field text.
            val save: () -> Unit = remember(scope, existing, vm, done) { { scope.launch {
                    try {
                        // Every value is sent as its raw string or boolean, and only description,
                        // payee and reference are trimmed; amount "12.50" goes out as the string
                        // "12.50".
                        val body = JSONObject()
                            .put("businessDate", expenseEditorDate(date))
                            .put("category", expenseEditorCategory(category))
                            .put("description", expenseEditorDescription(description).trim())
                            .put("payee", expenseEditorPayee(payee).trim())
                            .put("paymentMode", expenseEditorMode(mode))
                            .put("referenceNumber", expenseEditorReference(reference).trim())
                            .put("amount", expenseEditorAmount(amount))
                            .put("taxAmount", expenseEditorTax(tax))
                            .put("taxInclusive", expenseEditorInclusive(inclusive))
                        // A blank description makes require throw before busy is set or any
                        // request is made; the catch then stores "Enter a description." as the
                        // error.
                        require(expenseEditorDescription(description).isNotBlank()) { "Enter a description." }
                        setExpenseEditorBusy(busy, true)
                        // An existing object with an "id" updates that expense by PUT to its
                        // encoded path; otherwise a POST creates a new one.
                        if (existing.has("id")) vm.api("/api/v1/expenses/${encode(existing.getString("id"))}", "PUT", body) else vm.api("/api/v1/expenses", "POST", body)
                        done()
                    } catch (e: Exception) { setExpenseEditorError(error, e.message) } finally {
                        // This runs after success, failure and failed validation alike, so busy
                        // never stays true after a save attempt.
                        setExpenseEditorBusy(busy, false)
                    }
                } } }
            // The same has("id") test picks the label, so it matches the HTTP method used above.
            ErpButton(onClick = save, enabled = !expenseEditorBusy(busy)) { Text(if (existing.has("id")) "Save changes" else "Save draft") }

        } }
}

/**
 * These accessors only read or write value; a read made during composition makes the caller
 * recompose when that state changes.
 */
internal fun expenseEditorBusy(state: MutableState<Boolean>) = state.value
internal fun expenseEditorDate(state: MutableState<String>) = state.value
internal fun expenseEditorCategory(state: MutableState<String>) = state.value
internal fun expenseEditorDescription(state: MutableState<String>) = state.value
internal fun expenseEditorPayee(state: MutableState<String>) = state.value
internal fun expenseEditorMode(state: MutableState<String>) = state.value
internal fun expenseEditorReference(state: MutableState<String>) = state.value
internal fun expenseEditorAmount(state: MutableState<String>) = state.value
internal fun expenseEditorTax(state: MutableState<String>) = state.value
internal fun expenseEditorInclusive(state: MutableState<Boolean>) = state.value
internal fun setExpenseEditorBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setExpenseEditorError(state: MutableState<String?>, value: String?) { state.value = value }
