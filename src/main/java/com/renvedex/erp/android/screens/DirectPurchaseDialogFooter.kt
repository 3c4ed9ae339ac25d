/*
 * Shows a ledger footer whose "Save purchase" action checks the direct-purchase form, posts the
 * selected stock adjustments with amounts and dates to the direct purchase-ledger endpoint, and
 * then calls done. Failed checks and failed API calls both end in the catch, which puts the
 * message into error. The loading flag is raised only after the checks pass and is always cleared
 * in finally.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun DirectPurchaseFooter(
    close: () -> Unit, scope: CoroutineScope, vm: ErpViewModel, done: () -> Unit,
    loading: MutableState<Boolean>, selected: MutableState<Set<String>>,
    gross: MutableState<String>, paid: MutableState<String>, purchaseDate: MutableState<String>,
    dueDate: MutableState<String>, mode: MutableState<String>, reference: MutableState<String>,
    error: MutableState<String?>
) = LedgerFooter(close, loading.value, "Save purchase") { scope.launch {
    try {
        // A failed require throws IllegalArgumentException carrying this text, which the catch
        // below puts into error.
        require(selected.value.isNotEmpty()) { "Select at least one stock adjustment." }
        val grossD = requireNotNull(gross.value.toBigDecimalOrNull()) { "Enter gross amount." }
        // Zero or negative gross, such as "0" or "-5", gets the same message as text that does not
        // parse.
        require(grossD > BigDecimal.ZERO) { "Enter gross amount." }
        // Paid only has to parse, so "0" is accepted and means nothing was paid.
        val paidD = requireNotNull(paid.value.toBigDecimalOrNull()) { "Enter paid amount." }
        loading.value = true
        // Amounts are sent as the strings typed, not the parsed values. A blank due date or
        // payment mode becomes JSON null. paymentDate copies the purchase date only when paid is
        // above zero.
        vm.api("/api/v1/purchase-ledger/direct", "POST", JSONObject()
            .put("stockAdjustmentIds", JSONArray(selected.value.toList()))
            .put("purchaseDate", purchaseDate.value)
            .put("dueDate", dueDate.value.ifBlank { JSONObject.NULL })
            .put("grossAmount", gross.value)
            .put("paidAmount", paid.value)
            .put("paymentMode", mode.value.ifBlank { JSONObject.NULL })
            .put("paymentDate", if (paidD > BigDecimal.ZERO) purchaseDate.value else JSONObject.NULL)
            .put("paymentReference", reference.value.trim()))
        // This is reached only when the API call returns without throwing.
        done()
    } catch (e: Exception) { error.value = e.message } finally { loading.value = false }
} }
