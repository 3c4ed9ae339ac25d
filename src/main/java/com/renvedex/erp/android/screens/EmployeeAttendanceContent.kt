/*
 * Shows one employee's attendance for the selected tab: a dashboard of three minute totals shown
 * as hours, or tables of clock sessions, days and OT or correction requests, each row with an
 * action slot. Row actions take three routes: "Request correction" and "Request OT" set action,
 * which opens the request dialog; a draft's Submit launches a transition directly; and decisions
 * from AttendanceRowActions go through the operation state that a LaunchedEffect consumes. Every
 * successful transition calls refresh. All instants are shown and edited in one fixed zone, and
 * the dialog converts its fields back to UTC before sending.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Every conversion in this file uses this zone instead of the device default, so shown and typed
 * times are read at +05:30 with no daylight saving shift.
 */
private val istZone: ZoneId = ZoneId.of("Asia/Kolkata")

/**
 * Reads sessions, days and requests from data, each defaulting to an empty list when its array is
 * absent, and picks the layout from the tab name.
 */
@Composable
fun EmployeeAttendanceContent(tab: String, data: JSONObject, vm: ErpViewModel, refresh: () -> Unit) {
    val identity = vm.identity
    val permissions = identity?.permissions ?: emptySet()
    // True when the signed-in user's non-blank id equals the user_id of the employee being viewed;
    // it gates Submit and is passed to the row decisions.
    val ownRecord = identity?.userId?.takeIf { it.isNotBlank() } ==
        data.optJSONObject("employee")?.optString("user_id")
    // Raising new correction or OT requests also needs the EMPLOYEE_SELF permission, not just
    // owning the record.
    val selfService = ownRecord && "EMPLOYEE_SELF" in permissions
    val sessions = data.optJSONArray("attendance")?.objects().orEmpty()
    val days = data.optJSONArray("days")?.objects().orEmpty()
    // Only OT and CORRECTION requests are listed; rows of any other kind are dropped before the
    // table is built.
    val requests = data.optJSONArray("requests")?.objects().orEmpty().filter {
        it.optString("kind") in listOf("OT", "CORRECTION")
    }
    // Holds three sums in the same order as the labels zipped with them in the dashboard.
    val totals = employeeMetricMinutes(data)
    // Holds the request kind and the row it is raised on; a non-null value keeps the dialog on
    // screen.
    var action by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // Shared with every row button so only one transition can run at a time from this screen.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A row decision (CANCEL, APPROVE or REJECT) picked in the requests table runs here.
    val operation = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // Keyed on the chosen decision, so a new pick starts a run and resetting it to null at the end
    // lets the same decision on the same row fire again later.
    LaunchedEffect(operation.value) {
        // The relaunch caused by the reset to null ends here without calling the API.
        val (code, row) = operation.value ?: return@LaunchedEffect
        error = null; busy = true
        // The decision code is lowercased before it goes into the URL, so APPROVE is sent as
        // approve.
        runCatching { vm.transition(row.customerText("kind"), row.customerText("id"), code.lowercase(), JSONObject()) }
            .onSuccess { refresh() }.onFailure { error = it.userMessage() }
        // Runs after both success and failure, so the buttons are enabled again either way.
        busy = false; operation.value = null
    }
    when (tab) {
        "My Dashboard" -> Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Example: days with net_minutes 480 and 510 give 990 minutes, shown as "16.50 h"
            // under the first label.
            listOf("Closed-session working time", "Detected extra time", "Approved overtime").zip(totals).forEach { (label, minutes) ->
                Panel(Modifier.width(175.dp)) {
                    // Gives each label at least 38dp so the values stay level when the labels wrap
                    // to different heights.
                    Text(label, Modifier.heightIn(min = 38.dp), style = MaterialTheme.typography.bodySmall)
                    Text(employeeHours(minutes), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                }
            }
        }
        else -> {
            Panel {
                // The sessions table appears only on this tab; a missing clock_out shows as "Not
                // clocked out".
                if (tab == "Attendance & Overtime") {
                    EmployeeReportTable(
                        listOf("Clock in", "Clock out", "Action"),
                        listOf(190, 190, 150),
                        sessions,
                        { listOf(employeeTime(it.customerText("clock_in")), employeeTime(it.customerText("clock_out"))) },
                    ) { row ->
                        if (selfService) TextButton({ action = "CORRECTION" to row }, enabled = !busy) { Text("Request correction") }
                    }
                }
                    EmployeeReportTable(
                        listOf("Work date", "Net time", "Extra time", "Action"),
                        listOf(130, 110, 110, 150),
                        days,
                        { listOf(it.customerText("work_date"), employeeHours(it.optDouble("net_minutes", 0.0)), employeeHours(it.optDouble("extra_minutes", 0.0))) },
                    ) { row ->
                        if (selfService) TextButton({ action = "OT" to row }, enabled = !busy) { Text("Request OT") }
                    }
                    EmployeeReportTable(
                        listOf("Request", "Quantity", "Status", "Action"),
                        listOf(150, 110, 120, 150),
                        requests,
                        { listOf(human(it.customerText("kind")), it.customerText("quantity"), human(it.customerText("status"))) },
                    ) { row ->
                        if (ownRecord && row.customerText("status") == "DRAFT") TextButton({
                            // Busy is set before the coroutine starts, so a second tap cannot send
                            // a second submit.
                            error = null; busy = true
                            // Unlike the decisions, this submit runs in the screen's own scope,
                            // and busy is cleared before refresh on success.
                            scope.launch {
                                runCatching { vm.transition(row.customerText("kind"), row.customerText("id"), "submit", JSONObject()) }
                                    .onSuccess { busy = false; refresh() }
                                    .onFailure { error = it.userMessage(); busy = false }
                            }
                        }, enabled = !busy) { Text("Submit") }
                        // Pending rows: Cancel for the requester, Approve and Reject for an approver.
                        AttendanceRowActions(row, ownRecord, ownRecord, vm, permissions, operation)
                    }
                // Shows the last failure from either a row submit or a decision; starting a new
                // one clears it.
                ErrorNotice(error)
            }
            // Closing or saving sets action to null, which removes the dialog; saving also reloads
            // the data.
            action?.let { (kind, row) ->
                EmployeeAttendanceDialog(
                    kind,
                    row,
                    vm,
                    onDismiss = { action = null },
                    onSaved = {
                        action = null
                        refresh()
                    },
                )
            }
        }
    }
}

/**
 * Draws a scrollable table with fixed column widths. widths needs one entry per header, and cells
 * should return one value fewer than there are headers because the last width is kept for the
 * action slot.
 */
@Composable private fun EmployeeReportTable(headers: List<String>, widths: List<Int>, rows: List<JSONObject>, cells: (JSONObject) -> List<String>, action: @Composable (JSONObject) -> Unit) {
    Column(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        Row(Modifier.background(MaterialTheme.colorScheme.primary)) {
            // The header at index i takes widths[i], so widths shorter than headers would throw
            // here.
            headers.forEachIndexed { index, header -> Text(header, Modifier.width(widths[index].dp).padding(10.dp), color = Color.White, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold) }
        }
        // The header row still shows when there are no rows.
        if (rows.isEmpty()) Text("No records for this selection.", Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
        rows.forEach { row ->
            Row {
                cells(row).forEachIndexed { index, cell -> Text(cell, Modifier.width(widths[index].dp).padding(10.dp), style = MaterialTheme.typography.bodySmall) }
                // The action column keeps its width even when the slot draws nothing, so the rows
                // stay aligned.
                Box(Modifier.width(widths.last().dp), Alignment.TopStart) { action(row) }
            }
            // Example: widths 130, 110, 110 and 150 give a 500dp divider under each row.
            HorizontalDivider(Modifier.width(widths.sum().dp))
        }
    }
}

/**
 * Collects the fields for a new OT or correction request and submits it against the given day or
 * session row.
 */
@Composable private fun EmployeeAttendanceDialog(kind: String, row: JSONObject, model: ErpViewModel, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // Converts a stored UTC instant into the text the date/time fields edit.
    fun local(raw: String): String =
        runCatching { Instant.parse(raw).atZone(istZone).toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")) }.getOrDefault("")

    // Example: a clock_in at 03:30Z is shown as 09:00; a blank or unparseable value starts the
    // field empty.
    var clockIn by remember { mutableStateOf(local(row.customerText("clock_in"))) }
    var clockOut by remember { mutableStateOf(local(row.customerText("clock_out"))) }
    // For OT the minutes default to the day's extra_minutes; a correction starts with the field
    // blank.
    var quantity by remember { mutableStateOf(if (kind == "OT") row.customerText("extra_minutes") else "") }
    var reason by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Any kind besides OT and CORRECTION gets a title built from its readable name.
    val title = when (kind) {
        "OT" -> "Submit OT request"; "CORRECTION" -> "Submit correction request"; else -> "${human(kind)} request"
    }
    // Passes the title, the busy flag, the dismiss handler, the submit button and then the form
    // fields.
    CustomerModal(
        title,
        busy,
        onDismiss,
        {
            // On success busy stays set because onSaved closes the dialog; on failure it is
            // cleared so the user can retry.
            TextButton({ error = null; busy = true; scope.launch {
                runCatching {
                    val body = JSONObject()
                    // Corrections send both times converted back to UTC and the net minutes under
                    // payload. OT sends the typed minutes with the unit MIN. Any other kind sends
                    // only the reason.
                    when (kind) {
                        "CORRECTION" -> body.put("payload", JSONObject().put("clock_in", deviceTimeToUtc(clockIn)).put("clock_out", deviceTimeToUtc(clockOut)).put("net_minutes", quantity))
                        "OT" -> body.put("quantity", quantity).put("uom", "MIN")
                    }
                    // The reason is always sent, even when it is empty.
                    body.put("reason", reason)
                    // The row id used here is the day or session id, since no request exists yet.
                    model.transition(kind, row.customerText("id"), "submit", body)
                }.onSuccess { onSaved() }.onFailure { error = it.userMessage(); busy = false } } }, enabled = !busy, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary)) { Text(if (busy) "Submitting…" else "Submit request") }
        },
        {
            if (kind == "CORRECTION") {
                Text("Work date: ${row.customerText("work_date")}")
                OutlinedTextField(clockIn, { clockIn = it }, label = { Text("Corrected clock-in") }, supportingText = { Text("Your local date/time; saved in UTC") }, enabled = !busy, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(clockOut, { clockOut = it }, label = { Text("Corrected clock-out") }, supportingText = { Text("Your local date/time; saved in UTC") }, enabled = !busy, modifier = Modifier.fillMaxWidth())
            }
            // The number keyboard is only a hint; the minutes are not checked here and are sent as
            // the typed text.
            if (kind == "CORRECTION" || kind == "OT") OutlinedTextField(quantity, { quantity = it }, label = { Text(if (kind == "OT") "OT minutes" else "Net corrected minutes") }, enabled = !busy, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(reason, { reason = it }, label = { Text("Reason") }, enabled = !busy, modifier = Modifier.fillMaxWidth())
            ErrorNotice(error)
            // Shown only while a submit is running.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        },
    )
}

/**
 * Missing arrays or fields count as zero. The third value adds only OT requests whose status is
 * APPROVED, summed by their quantity.
 */
internal fun employeeMetricMinutes(data: JSONObject): List<Double> {
    val days = data.optJSONArray("days")?.objects().orEmpty()
    val requests = data.optJSONArray("requests")?.objects().orEmpty()
    return listOf(
        days.sumOf { it.optDouble("net_minutes", 0.0) },
        days.sumOf { it.optDouble("extra_minutes", 0.0) },
        requests.filter { it.optString("kind") == "OT" && it.optString("status") == "APPROVED" }.sumOf { it.optDouble("quantity", 0.0) },
    )
}

/**
 * Locale.US fixes the decimal point, so 90 minutes gives "1.50 h" on any device.
 */
internal fun employeeHours(minutes: Double) = "%.2f h".format(Locale.US, minutes / 60)

/**
 * Blank input or the literal "null" reads as no clock-out, and text that does not parse is
 * returned unchanged. Example: 03:30Z gives a time of "9:00 AM".
 */
internal fun employeeTime(raw: String): String =
    if (raw.isBlank() || raw == "null") "Not clocked out" else runCatching {
        Instant.parse(raw).atZone(istZone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy, h:mm a", Locale.ENGLISH))
    }.getOrDefault(raw)

/**
 * A date/time typed in the fields above (yyyy-MM-ddTHH:mm, read in the same fixed zone they were
 * filled in) as a UTC instant; text that does not parse is sent as typed.
 */
internal fun deviceTimeToUtc(local: String): String =
    runCatching { LocalDateTime.parse(local.trim()).atZone(istZone).toInstant().toString() }.getOrDefault(local)

/**
 * Returns the exception's message, which can be null.
 */
internal fun Throwable.userMessage(): String? = message

/**
 * Moves an attendance request through its workflow: action is submit, cancel, approve or reject;
 * id is the request, or for a new OT or CORRECTION request the day or session it is raised on.
 */
internal suspend fun ErpViewModel.transition(kind: String, id: String, action: String, body: JSONObject): Any? =
    api("/api/v1/employees/transitions/${encode(kind.lowercase())}/${encode(id)}/${encode(action)}", "POST", body)
