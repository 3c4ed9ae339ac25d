/*
 * Suspend helper that parses the typed quantity and PUTs it as countedQuantity for one audit line.
 * It calls completed on success and puts any failure message into error, with busy set only around
 * the request.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import java.util.concurrent.CancellationException

import org.json.JSONObject

private suspend fun auditCountSubmit(vm: ErpViewModel, auditId: String, line: JSONObject, completed: () -> Unit, quantity: MutableState<String>, busy: MutableState<Boolean>, error: MutableState<String?>) {
    try {
        val countedQuantity = stockAuditCount(quantity.value)
        busy.value = true; error.value = null
        // A line without an "id" field makes getString throw, which is reported the same way as a
        // failed request.
        vm.api(
            "/api/v1/stock-audits/${encode(auditId)}/lines/${encode(line.getString("id"))}",
            "PUT",
            JSONObject().put("countedQuantity", countedQuantity.toPlainString()),
        )
        completed()
    } catch (error: CancellationException) {
        throw error
    } catch (exception: Exception) { error.value = exception.message } finally { busy.value = false }
}
