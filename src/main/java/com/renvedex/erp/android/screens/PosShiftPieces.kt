/*
 * Draws the shift-close dialog and sends the close request. ShiftDialogPanel returns a composable
 * lambda that reads the shared state holders. While loading it shows a progress bar; without a
 * loaded context it shows the error and a retry; otherwise it shows ShiftBody, whose callbacks
 * write back into those holders. submitShift posts the close in a coroutine, holds sending true
 * for the whole call so inputs and Cancel are disabled, and calls done only after the request
 * succeeds. Failures land in error, which the panel shows.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The shift-close form: its message lines, its body and the panel and submit of ShiftDialogContent.

@Composable
internal fun Message(title: String?, text: String? = null) {
    // Either part may be null. The title is drawn in the error colour, and a call with both null
    // draws an empty column.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        title?.let { Text(it, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error) }
        text?.let { Text(it) }
    }
}

@Composable
internal fun ShiftBody(
    ctx: JSONObject, bootstrap: JSONObject, day: Boolean, onDay: (Boolean) -> Unit, member: JSONObject?, onMember: (JSONObject?) -> Unit,
    memberSearch: String, onSearch: (String) -> Unit, counter: String, onCounter: (String) -> Unit, confirmed: Boolean, onConfirmed: (Boolean) -> Unit,
    remarks: String, onRemarks: (String) -> Unit, sending: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column { TerminalCodeLabel(bootstrap).invoke(this) }
            Column { OpeningCashLabel(bootstrap).invoke(this) }
        }
        CustomerValue("Cash sales", money(ctx.opt("cashSales")))
        CustomerValue("Expected cash", money(ctx.opt("expectedCash")))
        // Every input here is disabled while sending, so the form can't change during the close
        // request.
        Entry("Counted closing cash", counter, onCounter, enabled = !sending)
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(day, onDay, enabled = !sending); Text("Day closing (no handover)") }
        // A handover member is picked only when this is not a day closing.
        if (!day) {
            Entry("Search team member", memberSearch, onSearch, enabled = !sending)
            // A blank search lists every member. Otherwise the trimmed text is matched, ignoring
            // case, against displayName or username. A missing teamMembers array lists no one.
            ctx.optJSONArray("teamMembers")?.objects().orEmpty()
                .filter { teamMember -> memberSearch.isBlank() || listOf("displayName", "username").any { teamMember.customerText(it).contains(memberSearch.trim(), ignoreCase = true) } }
                .forEach { teamMember ->
                    val chosen = member?.customerText("userId") == teamMember.customerText("userId")
                    // The chosen row is found by comparing userId and gets the tinted background.
                    // A click passes the whole member object up.
                    Row(Modifier.fillMaxWidth().background(if (chosen) Color(0xFFFFF0DF) else Color.Transparent).clickable(enabled = !sending) { onMember(teamMember) }.padding(8.dp)) { UserNameLabel(teamMember).invoke(this) }
                }
        }
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(confirmed, onConfirmed, enabled = !sending); Text("I counted the cash and confirm this shift.") }
        Entry("Remarks", remarks, onRemarks, enabled = !sending, lines = 3)
    }
}

/**
 * Returns a lambda rather than drawing directly, so the holders are bound now and the content is
 * drawn wherever the caller invokes it.
 */
internal fun ShiftDialogPanel(
    close: () -> Unit, sending: MutableState<Boolean>, amount: BigDecimal, bootstrap: JSONObject, error: MutableState<String>, loading: MutableState<Boolean>,
    context: MutableState<JSONObject?>, retry: MutableIntState, cash: MutableState<String>, counted: MutableState<Boolean>, day: MutableState<Boolean>,
    search: MutableState<String>, member: MutableState<JSONObject?>, remarks: MutableState<String>, vm: ErpViewModel, valid: Boolean, scope: CoroutineScope,
    session: String, done: () -> Unit, dutyPrompt: MutableState<Boolean>,
): @Composable () -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Close shift", style = MaterialTheme.typography.titleMedium)
        // The context is read once, so the branches below and the error line agree on it.
        val ctx = context.value
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        else if (ctx == null) { Message(error.value.ifBlank { null }); TextButton({ retry.intValue += 1 }) { Text("Retry") } }
        else ShiftBody(ctx, bootstrap, day.value, { day.value = it }, member.value, { member.value = it }, search.value, { search.value = it }, cash.value, { cash.value = it },
            counted.value, { counted.value = it }, remarks.value, { remarks.value = it }, sending.value)
        // Without a context, the error was already shown in the branch above. This keeps it from
        // appearing twice.
        if (ctx != null && error.value.isNotBlank()) Message(error.value)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel is disabled while the close request runs.
            TextButton(close, enabled = !sending.value) { Text("Cancel") }
            ShiftDialogConfirmButton(valid, scope, amount, vm, session, done, sending, error, dutyPrompt, day, remarks, member).invoke()
        }
    }
}

internal fun submitShift(
    valid: Boolean, scope: CoroutineScope, amount: BigDecimal, vm: ErpViewModel, session: String, done: () -> Unit, sending: MutableState<Boolean>,
    error: MutableState<String>, dutyPrompt: MutableState<Boolean>, day: MutableState<Boolean>, remarks: MutableState<String>, member: MutableState<JSONObject?>,
    endDuty: Boolean,
) {
    // An invalid form does nothing and sets no error.
    if (!valid) return
    scope.launch {
        // The old error and the duty prompt are cleared before the request goes out.
        sending.value = true; error.value = ""; dutyPrompt.value = false
        try {
            val body = JSONObject().put("closingCash", amount).put("dayClosing", day.value).put("endDuty", endDuty).put("remarks", remarks.value.trim())
            // A handover sends the member's userId, and getString throws if that member has none.
            // With no member chosen, the null value leaves the key out.
            if (!day.value) body.put("handedOverToUserId", member.value?.getString("userId"))
            // The session id is passed through encode before it goes into the path.
            vm.api("/api/v1/pos/sessions/${session.encode()}/close", "POST", body)
            // done runs only after the call returns without throwing.
            done()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of showing up as a form
            // error.
            throw e
        } catch (e: Exception) {
            // An exception with no message leaves error blank, and then the panel shows nothing
            // for it.
            error.value = e.message.orEmpty()
        } finally {
            // This runs on every path, so the form is enabled again after success, failure or
            // cancellation.
            sending.value = false
        }
    }
}
