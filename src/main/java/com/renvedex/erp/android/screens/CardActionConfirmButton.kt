/*
 * Renders the confirm button for a customer card action. On click it sets busy, clears any error
 * and, in the given scope, POSTs a reason body to the action's path through vm.api. It then
 * reports the result through onDone or onError and clears busy.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun CardActionConfirmButton(
    action: Pair<String, String>,
    operation: String,
    reason: String,
    vm: ErpViewModel,
    card: JSONObject,
    sentBody: JSONObject?,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    onBusyChange: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onSentBody: (JSONObject?) -> Unit,
    onDone: (JSONObject?, String) -> Unit
) {
    // The "issue" action can be confirmed with a blank reason, but every other action needs a
    // non-blank one.
    ErpButton(enabled = !busy && (action.first == "issue" || reason.isNotBlank()), onClick = {
        if (!busy) {
            onBusy(true)
            onBusyChange(true)
            onError(null)
            scope.launch {
                try {
                    // A body from an earlier attempt is sent again unchanged.
                    val body = sentBody ?: JSONObject().put("reason", reason.trim()).also { if (action.first == "send") it.put("operationId", operation).put("source", "CUSTOMER_MASTER") }
                    onSentBody(body)
                    val result = vm.api(cardActionPath(card, action.first), "POST", body) as JSONObject
                    if (action.first == "send") onDone(null, "WhatsApp card request: ${customerText(result, "status").ifBlank { "queued" }}") else onDone(result, "Customer card updated successfully.")
                } catch (ex: CancellationException) { throw ex } catch (ex: Exception) { onError(ex.message) } finally {
                    onBusy(false)
                    onBusyChange(false)
                }
            }
        }
    }) { Text(if (busy) "Saving…" else "Confirm") }
}
