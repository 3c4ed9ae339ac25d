/*
 * Collects an employee advance request in a Compose dialog and sends it through the view model.
 * The composable only reads and writes the MutableState holders it is given, so the caller owns
 * the form text, the busy flag and the error message, and the Submit button hands those same
 * holders to submitAdvanceRequest. submit checks the amount, then the month count, then the start
 * month, and stops at the first failure with a message in error. When every check passes it sets
 * busy and launches the API call on the caller's scope, which reports the outcome through done or
 * error and then clears busy.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every check returns early, so only the message for the first failing field is shown, and busy
 * stays false when validation fails.
 */
private fun submit(
  scope: CoroutineScope,
  amount: MutableState<String>,
  emi: MutableState<String>,
  startMonth: MutableState<String>,
  error: MutableState<String?>,
  reason: MutableState<String>,
  done: (Any?) -> Unit,
  vm: ErpViewModel,
  today: String,
  busy: MutableState<Boolean>
) {
  val cleanAmount = amount.value.trim()
  val parsedAmount = cleanAmount.toDoubleOrNull()
  val parsedEmi = emi.value.trim().toIntOrNull()
  val month = startMonth.value.trim()

  // Both text that does not parse and amounts of zero or below are rejected, so " 0 " fails here
  // after trimming.
  if (parsedAmount == null || parsedAmount <= 0.0) {
    error.value = "Enter a valid advance amount."
    return
  }

  // The month count must be a whole number from 1 to 24, so "0", "25" and "1.5" each fail.
  if (parsedEmi == null || parsedEmi !in 1..24) {
    error.value = "EMI months should be between 1 and 24."
    return
  }

  // matches needs the whole trimmed string to fit MONTH_VALUE, so any extra text after the month
  // fails.
  if (!MONTH_VALUE.matches(month)) {
    error.value = "Start month must be YYYY-MM."
    return
  }

  // The old message is cleared before the call so it does not sit beside the progress bar, and
  // busy disables every field and both buttons until the coroutine finishes.
  error.value = null
  busy.value = true

  scope.launch {
    vm.addEmployeeAdvanceRequest(
      AppModel.EmployeeAdvanceRequestDraft(
        amount = parsedAmount,
        emiMonths = parsedEmi,
        startMonth = month,
        reason = reason.value.trim(),
        requestDate = today
      )
    ).onSuccess {
      done(it)
    }.onFailure {
      error.value = it.message ?: "Could not submit advance request"
    }

    // This runs after either outcome, because runCatching in addEmployeeAdvanceRequest turns a
    // thrown API error into a failed Result instead of letting it escape the coroutine.
    busy.value = false
  }
}

@Composable
internal fun EmployeeAdvanceRequestDialogContent(
  close: () -> Unit,
  busy: MutableState<Boolean>,
  amount: MutableState<String>,
  emi: MutableState<String>,
  startMonth: MutableState<String>,
  reason: MutableState<String>,
  error: MutableState<String?>,
  scope: CoroutineScope,
  done: (Any?) -> Unit,
  vm: ErpViewModel,
  today: String,
) {
  Column(
    modifier = Modifier.padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        "Submit advance request",
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold
      )
      // Close and Cancel are both disabled while busy, so these controls cannot dismiss the dialog
      // in the middle of a request.
      IconButton(onClick = close, enabled = !busy.value) {
        Icon(Icons.Default.Close, contentDescription = "Close")
      }
    }
    HorizontalDivider()
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      OutlinedTextField(
        value = amount.value,
        onValueChange = { amount.value = it },
        modifier = Modifier.weight(1f),
        enabled = !busy.value,
        label = { Text("Amount") },
        singleLine = true
      )
      OutlinedTextField(
        value = emi.value,
        onValueChange = { emi.value = it },
        modifier = Modifier.weight(1f),
        enabled = !busy.value,
        label = { Text("Monthly EMI") },
        singleLine = true
      )
    }
    OutlinedTextField(
      value = startMonth.value,
      onValueChange = { startMonth.value = it },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy.value,
      label = { Text("First deduction month (YYYY-MM)") },
      singleLine = true
    )
    OutlinedTextField(
      value = reason.value,
      onValueChange = { reason.value = it },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy.value,
      label = { Text("Reason") },
      minLines = 3
    )
    ErrorNotice(error.value)
    if (busy.value) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      OutlinedButton(onClick = close, enabled = !busy.value) {
        Text("Cancel")
      }
      Spacer(Modifier.width(8.dp))
      ErpButton(
        onClick = { submitAdvanceRequest(scope, amount, emi, startMonth, error, reason, done, vm, today, busy) },
        enabled = !busy.value
      ) {
        Text("Submit")
      }
    }
  }
}

/**
 * Four digits, a dash and a month from 01 to 12, so month 00 or 13 is rejected.
 */
private val MONTH_VALUE = Regex("\\d{4}-(0[1-9]|1[0-2])")

object AppModel {
  /** An advance as a number of monthly EMIs, for the months-based form above. */
  data class EmployeeAdvanceRequestDraft(val amount: Double, val emiMonths: Int, val startMonth: String, val reason: String, val requestDate: String)
}

/** Posts a months-based advance draft as an ADVANCE request; the monthly EMI is the amount split evenly. */
internal suspend fun ErpViewModel.addEmployeeAdvanceRequest(draft: AppModel.EmployeeAdvanceRequestDraft): Result<Any?> = runCatching {
  // The amount is sent as quantity, and emi is a Double share per month: 12000 over 6 months sends
  // 2000.0. Drafts built by submit have at least one month, so this division never divides by zero
  // for them. from_date and to_date both carry the request date.
  api("/api/v1/employees/requests", "POST", JSONObject().put("kind", "ADVANCE").put("quantity", draft.amount).put("emi", draft.amount / draft.emiMonths)
    .put("start_month", draft.startMonth).put("reason", draft.reason).put("from_date", draft.requestDate).put("to_date", draft.requestDate))
}
