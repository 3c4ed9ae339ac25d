/*
 * A confirmation dialog that makes one API call and hands its result to done. The confirm button
 * sends path and method through vm.api, with a body holding the trimmed reason when needsReason is
 * set and no body otherwise. While the call runs, busy locks the dialog: it cannot be dismissed,
 * both buttons and the reason field are disabled, and a progress bar shows. A failure leaves the
 * dialog open with the message shown, so the user can confirm again.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ProductConfirm(
    vm: ErpViewModel,
    title: String,
    message: String,
    path: String,
    method: String,
    needsReason: Boolean,
    close: () -> Unit,
    done: (Any) -> Unit
) {
    // Reason text typed by the user; it only becomes part of the request when needsReason is true.
    var reason by remember { mutableStateOf("") }
    // True only while a call is in flight; it drives dismissal, both buttons, the reason field and
    // the progress bar together.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Set before the request so a second tap cannot start another call; the
                    // previous error is cleared for the new try.
                    busy = true
                    error = null
                    try {
                        val result = vm.api(path, method, if (needsReason) JSONObject().put("reason", reason.trim()) else null)
                        // A null result becomes an empty JSONObject, so done never receives null.
                        done(result ?: JSONObject())
                    } catch (failure: CancellationException) {
                        // Cancellation must come back out before the general catch below, or
                        // leaving the dialog would show up as an error message.
                        throw failure
                    } catch (failure: Exception) {
                        // A failure with no message leaves error null.
                        error = failure.message
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy && (!needsReason || reason.isNotBlank())) { Text("Confirm") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !busy) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                if (needsReason) {
                    // Input is cut to 500 characters; confirm stays disabled until the reason has
                    // a non-blank character.
                    Entry("Reason", reason, { reason = it.take(500) }, enabled = !busy)
                }
                ErrorNotice(error)
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    )
}
