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

@Composable
private fun EmployeeLeaveRequestDialogContent(
    close: () -> Unit,
    busy: MutableState<Boolean>,
    typeMenu: MutableState<Boolean>,
    leaveType: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    durationMenu: MutableState<Boolean>,
    duration: MutableState<String>,
    reason: MutableState<String>,
    error: MutableState<String>,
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
        // The close icon is disabled while busy, so the dialog cannot be dismissed while a request
        // is in flight.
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
    // The Box anchors the DropdownMenu to the button's top-left corner, so the menu opens over the
    // button.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { typeMenu.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text(leaveType.value)
        }
        DropdownMenu(
            expanded = typeMenu.value,
            onDismissRequest = { typeMenu.value = false },
        ) {
            // Choosing an entry both stores it and closes the menu. Dismissing the menu leaves the
            // current type unchanged.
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
            // Works like the leave type menu. The chosen label is stored as shown, and its day
            // count is only worked out at submit.
            DURATIONS.forEach {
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
    OutlinedTextField(
        value = reason.value,
        onValueChange = { reason.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        label = { Text("Reason *") },
        minLines = 3,
    )
    ErrorNotice(error.value)
    // The progress bar is shown only while a submit is running.
    if (busy.value) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        OutlinedButton(onClick = close, enabled = !busy.value) { Text("Cancel") }
        Spacer(Modifier.width(8.dp))
        // The lambda is remembered only across changes of scope, done and vm. It reads each
        // field's .value when invoked, so it always submits what is currently typed, but it keeps
        // whichever MutableState objects it first captured.
        val submit: () -> Unit = remember(scope, done, vm) {
            {
                scope.launch {
                    // Setting busy first disables every field, menu button, Cancel, the close icon
                    // and Submit, so the draft cannot change and a second submit cannot start
                    // while this one runs.
                    busy.value = true
                    // Clears any message from an earlier attempt so only the outcome of this
                    // submit is shown.
                    error.value = ""
                    val valid = validateLeaveRequestDraft(
                        leaveType = leaveType.value,
                        startDate = from.value,
                        endDate = to.value,
                        durationDays = leaveDurationDays(duration.value),
                        reason = reason.value,
                    )
                    // A null result from validation means the draft was rejected. The request is
                    // not sent, and one generic message covers every failed rule.
                    if (valid == null) {
                        error.value = "Check the dates and reason"
                    } else {
                        // Any exception from createLeaveRequest becomes the error text instead of
                        // escaping the coroutine. A null exception message falls back to "Failed".
                        runCatching {
                            // The duration label is mapped to days again here with the same input
                            // as in validation, so both calls see the same value.
                            vm.createLeaveRequest(
                                leaveType = leaveType.value,
                                startDate = from.value,
                                endDate = to.value,
                                durationDays = leaveDurationDays(duration.value),
                                reason = reason.value,
                            )
                        }
                            .onSuccess { done(it) }
                            .onFailure { error.value = it.message ?: "Failed" }
                    }
                    // Reached after both the invalid path and the send path, so the form is
                    // re-enabled for a retry after a rejection or failure.
                    busy.value = false
                }
            }
        }
        ErpButton(onClick = submit, enabled = !busy.value) { Text("Submit request") }
    }
}
