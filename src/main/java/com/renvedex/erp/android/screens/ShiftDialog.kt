/*
 * Shows a full-screen dialog that closes the current POS shift, either handing it over to another
 * member or closing the whole day. A LaunchedEffect loads the session's closing context and drives
 * the loading, error and retry states; ShiftBody then edits the form state held here. Submission
 * goes only through submit, which posts the counted cash and choices and calls done on success.
 * For a handover, the footer button first opens a prompt asking whether to also end duty, while a
 * day close submits at once. While sending, dismissal and most controls are blocked.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvedex.erp.android.ErpViewModel
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ShiftDialog(vm: ErpViewModel, bootstrap: JSONObject, close: () -> Unit, done: () -> Unit) {
    // The session id counts as absent when blank or when it is the literal text "null". A null
    // session shows a fixed message, never fetches the context and keeps the form invalid.
    val session = bootstrap.optString("sessionId").takeIf { it.isNotBlank() && it != "null" }
    val scope = rememberCoroutineScope()
    var context by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var member by remember { mutableStateOf<JSONObject?>(null) }
    var memberSearch by remember { mutableStateOf("") }
    var day by remember { mutableStateOf(false) }
    var shiftConfirmed by remember { mutableStateOf(false) }
    var counter by remember { mutableStateOf("") }
    var remarks by remember { mutableStateOf("") }
    var reloadKey by remember { mutableIntStateOf(0) }
    var dutyPrompt by remember { mutableStateOf(false) }

    // Runs again whenever the session or reloadKey changes, so pressing Retry refetches. Clearing
    // context and error first makes the spinner show instead of stale data.
    LaunchedEffect(session, reloadKey) {
        loading = true
        context = null
        error = null
        try {
            context = vm.api("/api/v1/pos/sessions/${session?.encode() ?: throw IllegalStateException("No active shift. Reopen POS to refresh its status.")}/closing-context") as JSONObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        } finally {
            loading = false
        }
    }

    // "150.50" parses to 150.50, while blank or non-numeric text gives null. "-5" parses but fails
    // the non-negative check below.
    val amount = counter.trim().toBigDecimalOrNull()
    // A handover needs a receiving member unless the whole day is being closed
    val valid = session != null && context != null && !loading && !sending &&
        amount != null && amount >= BigDecimal.ZERO && shiftConfirmed &&
        (day || member != null)
    // Checks valid again because the prompt buttons can call this directly. The launched coroutine
    // uses amount, day, member and remarks as they were in this composition.
    fun submit(endDuty: Boolean) {
        if (!valid) return
        scope.launch {
            sending = true
            error = null
            dutyPrompt = false
            try {
                // Remarks are trimmed, and dayClosing and endDuty are always sent, whichever path
                // led here.
                val body = JSONObject().put("closingCash", amount).put("dayClosing", day).put("endDuty", endDuty).put("remarks", remarks.trim())
                // When day is false, valid has already required a member, so the assertion holds.
                // A member JSON without "userId" makes getString throw, and the catch below shows
                // that as an error.
                if (!day) body.put("handedOverToUserId", member!!.getString("userId"))
                // done runs only after the POST returns without throwing, so a failed close leaves
                // the dialog open with its input intact.
                vm.api("/api/v1/pos/sessions/${session!!.encode()}/close", "POST", body)
                done()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
            } finally {
                // Resetting sending in finally re-enables the controls after a failure, so the
                // user can submit again.
                sending = false
            }
        }
    }
    // Back press, outside taps and onDismissRequest are all ignored while a close request is in
    // flight.
    Dialog(onDismissRequest = { if (!sending) close() }, properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = !sending, dismissOnClickOutside = !sending)) {
        val ctx = context
        Surface(Modifier.fillMaxSize().imePadding(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Shift — close & handover", style = MaterialTheme.typography.titleMedium)
                    }
                    IconButton(onClick = { if (!sending) close() }, enabled = !sending) {
                        Icon(Icons.Default.Close, "Close dialog")
                    }
                }
                HorizontalDivider()
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The branches are checked in order: missing session, then loading, then a
                    // load failure with no context (offers Retry), then the form itself.
                    if (session == null) Message(null, "No active shift. Reopen POS to refresh its status.")
                    else if (loading) Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    else if (error != null && ctx == null) {
                        Message(error)
                        Button(onClick = { reloadKey++ }, enabled = !sending) {
                            Icon(Icons.Default.Refresh, null)
                            Spacer(Modifier.width(6.dp))
                            Text("Retry")
                        }
                    }
                    else if (ctx != null) ShiftBody(ctx, bootstrap, day, { day = it }, member, { member = it }, memberSearch, { memberSearch = it }, counter, { counter = it }, shiftConfirmed, { shiftConfirmed = it }, remarks, { remarks = it }, sending)
                    // Errors raised after the context has loaded, such as a failed submit, appear
                    // under the form without replacing it.
                    if (error != null && ctx != null) Message(error)
                }
                HorizontalDivider()
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = close, Modifier.weight(1f), enabled = !sending) {
                        Text("Cancel")
                    }
                    // A handover (day false) opens the end-duty prompt first. A day close submits
                    // straight away with endDuty false, and the label says it logs out.
                    Button(onClick = {
                            if (!day) dutyPrompt = true else submit(false)
                        }, Modifier.weight(1f), enabled = valid) {
                        if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text(if (!day) "Next shift" else "Submit & logout")
                    }
                }
            }
        }
    }
    // Both prompt buttons submit and differ only in endDuty. Dismissing the prompt just hides it,
    // and submit hides it too when it starts.
    if (dutyPrompt)
        AlertDialog(onDismissRequest = { dutyPrompt = false }, title = { Text("End your duty?") }, text = { Text("Submit and also end your work session (counts as logout).") }, confirmButton = {
            Button(onClick = { submit(true) }, enabled = valid) {
                Text("Submit & end duty")
            }
        }, dismissButton = {
            OutlinedButton(onClick = { submit(false) }, enabled = valid) {
                Text("Submit only")
            }
        })
}
