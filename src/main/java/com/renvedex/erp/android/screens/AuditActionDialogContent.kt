/*
 * Renders the footer of a stock-audit action dialog: a cancel control and a button that posts the
 * chosen decision for one audit, then calls completed on success. The busy, error, reason and
 * confirm states are shared with the dialog that owns them, so it sees progress and failures.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable private fun AuditActionDialogContent(
    close: () -> Unit,
    scope: CoroutineScope,
    action: String,
    vm: ErpViewModel,
    auditId: String,
    completed: () -> Unit,
    busy: MutableState<Boolean>,
    reason: MutableState<String>,
    error: MutableState<String?>,
    confirm: MutableState<Boolean>,
    title: String,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        BarcodeFooterCancel(close, !busy.value)
        Spacer(Modifier.width(8.dp))
        // While busy, both buttons are disabled. The approve action also stays disabled until
        // confirm is true.
        ErpButton({
            scope.launch {
                try {
                    // The body is built before busy is set, so if building it fails, only its
                    // message is shown.
                    val requestBody = stockAuditDecision(action, reason.value)
                    busy.value = true; error.value = null
                    // Any action other than "recount" or "submit" posts to the approve endpoint.
                    val endpoint = when (action) {
                        "recount" -> "/api/v1/stock-audits/${encode(auditId)}/recount"
                        "submit" -> "/api/v1/stock-audits/${encode(auditId)}/submit"
                        else -> "/api/v1/stock-audits/${encode(auditId)}/approve"
                    }
                    vm.api(endpoint, "POST", requestBody)
                    completed()
                } catch (error: CancellationException) {
                    throw error
                } catch (exception: Exception) {
                    error.value = exception.message
                } finally {
                    busy.value = false
                }
            }
        }, enabled = !busy.value && (action != "approve" || confirm.value)) { Text(if (action == "approve") "Approve & post" else title) }
    }
}
