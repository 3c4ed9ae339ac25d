/*
 * Renders the body of a leave-request dialog as a single Compose column: a header with a close
 * button, a leave-type picker, From and To text fields, a duration picker, a reason field, an
 * error notice, and Cancel and Submit buttons. Every piece of form state is a MutableState owned
 * by the caller. This function only reads and writes each `.value`. The shared busy flag disables
 * every control and shows a progress bar. Submitting hands all the states to submitLeaveRequest
 * together with the scope, view model and done callback.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The options offered by the leave-type menu. A pick is copied verbatim into leaveType, so the
 * button then shows one of these strings. Before any pick it shows whatever the caller seeded.
 */
internal val LEAVE_TYPES = listOf("Paid leave", "Unpaid leave")
/**
 * The options offered by the duration menu, handled the same way as LEAVE_TYPES but written into
 * duration.
 */
internal val DURATIONS = listOf("Full day(s)", "Half day")

/**
 * The state is hoisted, so values persist while this content recomposes, and the caller can read
 * or reset them after submit or close.
 */
@Composable
internal fun EmployeeLeaveRequestDialogContent(
    close: () -> Unit,
    busy: MutableState<Boolean>,
    typeMenu: MutableState<Boolean>,
    leaveType: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    durationMenu: MutableState<Boolean>,
    duration: MutableState<String>,
    reason: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    done: (Any?) -> Unit,
    vm: ErpViewModel,
) = Column(
    Modifier.padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Submit leave request",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // This button and Cancel are disabled while busy, so neither can close the dialog during a
        // submission.
        IconButton(onClick = close, enabled = !busy.value) {
            Text("x")
        }
    }
    HorizontalDivider()
    Text(
        "Leave type",
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
    // The Box gives the DropdownMenu an anchor, so the menu opens at the picker button rather than
    // elsewhere on screen.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { typeMenu.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text(leaveType.value)
        }
        // The menu's visibility follows typeMenu alone. Clearing the flag on dismiss is required,
        // otherwise the menu would reopen on the next recomposition.
        DropdownMenu(
            expanded = typeMenu.value,
            onDismissRequest = { typeMenu.value = false },
        ) {
            LEAVE_TYPES.forEach {
                DropdownMenuItem(
                    text = { Text(it) },
                    onClick = {
                        leaveType.value = it
                        typeMenu.value = false
                    },
                )
            }
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The dates are free text with no parsing or format check here. The asterisk in the label
        // is only a visual marker.
        OutlinedTextField(
            value = from.value,
            onValueChange = { from.value = it },
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
            label = { Text("From *") },
            singleLine = true,
        )
        OutlinedTextField(
            value = to.value,
            onValueChange = { to.value = it },
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
            label = { Text("To *") },
            singleLine = true,
        )
    }
    Text(
        "Duration",
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { durationMenu.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text(duration.value)
        }
        DropdownMenu(
            expanded = durationMenu.value,
            onDismissRequest = { durationMenu.value = false },
        ) {
            DURATIONS.forEach {
                // A single click both stores the choice and clears durationMenu, so the menu
                // closes as soon as a value is set.
                DropdownMenuItem(
                    text = { Text(it) },
                    onClick = {
                        duration.value = it
                        durationMenu.value = false
                    },
                )
            }
        }
    }
    // The reason field allows several lines and starts three lines tall, unlike the single-line
    // date fields.
    OutlinedTextField(
        value = reason.value,
        onValueChange = { reason.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        label = { Text("Reason *") },
        minLines = 3,
    )
    ErrorNotice(error.value)
    // The bar appears only while busy is true, the same flag that disables the inputs above.
    if (busy.value) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        OutlinedButton(onClick = close, enabled = !busy.value) { Text("Cancel") }
        Spacer(Modifier.width(8.dp))
        // The lambda is remembered only across changes of scope, done and vm. It reads each
        // field's .value when invoked, so it always submits what is currently typed.
        val submit: () -> Unit = remember(scope, done, vm) {
            { submitLeaveRequest(scope, from, to, error, reason, done, vm, busy, leaveType, duration) }
        }
        // Disabling the button while busy prevents a second tap from starting another submission
        // before the first finishes.
        ErpButton(onClick = submit, enabled = !busy.value) { Text("Submit request") }
    }
}
