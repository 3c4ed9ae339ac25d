/*
 * Shows a Confirm button that makes one API call with the given path and method and passes the
 * response to done. While the call runs, the shared busy state disables the button, and a failure
 * goes to the error state instead of done.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ProductConfirmButton(
    scope: CoroutineScope,
    done: (Any?) -> Unit,
    vm: ErpViewModel,
    path: String,
    method: String,
    needsReason: Boolean,
    busy: MutableState<Boolean>,
    reason: MutableState<String>,
    error: MutableState<String?>
) {
    // The button is enabled only when not busy and, if a reason is needed, when the reason is not
    // blank, so a reason of three spaces keeps it disabled.
    ErpButton(onClick = {
        productConfirmBusy(busy, true)
        scope.launch {
            try {
                // When needsReason is false, the payload is null. Otherwise a reason of " damaged
                // " is sent as {"reason":"damaged"}.
                var payload = if (needsReason) {
                    JSONObject().put("reason", productConfirmReason(reason).trim())
                } else {
                    null
                }
                done(vm.api(path, method, payload))
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope ends the coroutine instead of
                // showing up as an error message.
                throw cause
            } catch (cause: Exception) {
                productConfirmError(error, cause.message)
            } finally {
                // This runs after success, failure and cancellation alike, so busy is always
                // cleared once the call ends.
                productConfirmBusy(busy, false)
            }
        }
    }, enabled = !productConfirmBusy(busy) && (!needsReason || productConfirmReason(reason)
        .isNotBlank())) {
        Text("Confirm")
    }
}
