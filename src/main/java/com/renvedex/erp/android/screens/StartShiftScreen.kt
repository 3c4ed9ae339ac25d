/*
 * Collects an opening cash count per denomination, a POS terminal and who handed the drawer over,
 * then opens a POS session with a POST after a review dialog. StartShiftScreen owns all of the
 * state and loads the terminal list and then each terminal's opening context through vm.api. It
 * passes the state holders into CashTable and Handover, which write back into them, and the valid
 * flag derived from that state gates both the start and the confirm buttons. ActiveShiftsDialog
 * separately lists open sessions and, when the catalog grants a force-close endpoint, opens an
 * action sheet for the tapped row.
 */
package com.renvedex.erp.android.screens

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.retailLine
import com.renvedex.erp.designsystem.retailMuted
import com.renvedex.erp.designsystem.retailOrange
import java.math.BigDecimal
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Calls back() from the Back button and started() only after the open request succeeds.
 */
@Composable fun StartShiftScreen(vm: ErpViewModel, back: () -> Unit, started: () -> Unit) {
    val scope = rememberCoroutineScope(); val identity = vm.identity; val permissions = identity?.permissions ?: emptySet()
    val terminals = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Terminal, counts, remarks, member and confirmation use rememberSaveable and survive
    // recreation. Counts are kept as a JSON string because a string can be saved. Terminals,
    // context and the flags use plain remember and are reloaded by the effects below.
    val terminal = rememberSaveable { mutableStateOf("") }; val countsJson = rememberSaveable { mutableStateOf("{}") }
    val remarks = rememberSaveable { mutableStateOf("") }; val memberId = rememberSaveable { mutableStateOf("") }
    val firstConfirmed = rememberSaveable { mutableStateOf(false) }; val context = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }; val review = remember { mutableStateOf(false) }
    val terminalMenu = remember { mutableStateOf(false) }; val memberMenu = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }; val contextLoading = remember { mutableStateOf(false) }; val busy = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    // Parsed again only when the saved string changes, so every recomposition reads the same
    // JSONObject.
    val counts = remember(countsJson.value) { JSONObject(countsJson.value) }
    val denominations = listOf(1,2,5,10,20,50,100,200,500)
    // Blank or non-numeric counts add nothing. For example, 3 × 500 and 2 × 20 give 1500 + 40 =
    // 1540. BigDecimal built from an Int has scale 0, so the total shows without decimals.
    val total = denominations.fold(BigDecimal.ZERO) { sum, value -> sum.add(BigDecimal(value).multiply(BigDecimal(counts.optString(value.toString()).toIntOrNull() ?: 0))) }
    // False while no context is loaded, so the screen treats a missing context as a handover
    // shift.
    val first = context.value?.optBoolean("firstShiftOfBusinessDay") == true
    val members = context.value?.optJSONArray("teamMembers")?.objects().orEmpty()
    // Requires all of these: nothing is loading or submitting, a context is loaded, the chosen
    // code is among the loaded terminals, and each count is blank or an integer from 0 to 100000.
    // It also needs either the first-shift box ticked or memberId matching a listed member.
    // Because busy is included, the confirm button disables itself while a submit runs.
    val valid = !loading.value && !contextLoading.value && !busy.value && context.value != null && terminals.value.any { it.optString("code") == terminal.value } &&
        denominations.all { value -> val text = counts.optString(value.toString()); text.isEmpty() || text.toIntOrNull() in 0..100_000 } &&
        if (first) firstConfirmed.value else members.any { it.optString("userId") == memberId.value }
    // Runs on first composition and again each time Retry bumps the counter. Only terminals whose
    // type is POS are kept. An empty result sets a message even though the call succeeded, and
    // cancellation is rethrown so leaving the screen records no error.
    LaunchedEffect(retry.intValue) { loading.value = true; error.value = null
        try { terminals.value = vm.api("/api/v1/terminals?activeOnly=true").records().filter { it.optString("type") == "POS" }; if (terminals.value.isEmpty()) error.value = "No active POS terminal is configured for this store. Ask your administrator to configure one in ERP web." }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { loading.value = false } }
    // Keyed on both the terminal and retry, so choosing a terminal or pressing Retry reloads the
    // context.
    LaunchedEffect(terminal.value, retry.intValue) {
        // Clears the context, member and confirmation before each load, so a handover chosen for
        // one terminal never carries over to another. Because the effect also runs on first
        // composition, saved member and confirmation values are cleared after recreation too. A
        // blank terminal stops here and leaves the context null.
        context.value = null; memberId.value = ""; firstConfirmed.value = false; if (terminal.value.isBlank()) return@LaunchedEffect
        contextLoading.value = true
        // A response that is not a JSONObject fails the cast, and the catch below reports it as an
        // error.
        try { context.value = vm.api("/api/v1/pos/sessions/opening-context?terminalCode=${terminal.value.encode()}") as JSONObject }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { contextLoading.value = false }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 700dp or wider, the cash table and the handover panel sit side by side with widths in
        // a 1.5:1 ratio. Narrower screens stack them.
        val wide = maxWidth >= 700.dp
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // One bump reruns both effects, so the terminal list and the context of the selected
            // terminal both reload.
            ErrorNotice(error.value); if (error.value != null) TextButton(onClick = { retry.intValue += 1 }, enabled = !busy.value) { Text("Retry", fontWeight = FontWeight.Bold, color = retailOrange) }
            if (loading.value || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (wide) Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both layouts pass the same state holders and differ only in the modifier.
                CashTable(denominations, counts, countsJson, busy, Modifier.weight(1.5f)); Handover(first, remarks, valid, back, terminalMenu, loading, busy, terminals, terminal, error, context, memberMenu, contextLoading, members, memberId, firstConfirmed, total, review, Modifier.weight(1f))
            } else { CashTable(denominations, counts, countsJson, busy, Modifier); Handover(first, remarks, valid, back, terminalMenu, loading, busy, terminals, terminal, error, context, memberMenu, contextLoading, members, memberId, firstConfirmed, total, review, Modifier) }
        }
    }
    // The dialog cannot be dismissed while a request is in flight. The confirm button stays bound
    // to valid, so it greys out once busy is set.
    if (review.value) AlertDialog(onDismissRequest = { if (!busy.value) review.value = false }, confirmButton = { ErpButton({ scope.launch {
        error.value = null; busy.value = true
        // Blank counts are sent as 0 so every denomination key is present; handedOverBy is sent
        // only for non-first shifts, where valid guarantees memberId matches a listed userId; an id that
        // is not a number is sent as it is.
        try { val payload = JSONObject().put("terminalCode", terminal.value).put("openingDenominationCounts", JSONObject().apply { denominations.forEach { value -> put(value.toString(), counts.optString(value.toString()).toIntOrNull() ?: 0) } }).put("openingRemarks", remarks.value).apply { if (!first) put("handedOverBy", memberId.value.toLongOrNull() ?: memberId.value) else put("firstShiftOfBusinessDayConfirmed", firstConfirmed.value) }
            // The response body is not read. Success is simply reaching the next line without an
            // exception.
            vm.api("/api/v1/pos/sessions/open", "POST", payload)
            // Counts are not reset after a successful open. On failure the dialog stays open and
            // the message appears in the screen's error notice behind it.
            remarks.value = ""; review.value = false; started() } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    } }, enabled = valid) { ButtonText(if (busy.value) "Starting" else "Confirm opening", busy.value) } },
        dismissButton = { ErpButton({ review.value = false }, enabled = !busy.value) { Text("Cancel", fontWeight = FontWeight.Bold, color = retailOrange) } },
        title = { Text("Review POS opening") },
        text = { Text("Terminal: ${terminal.value}\nOpening cash: ₹${total}\nHanded over by: ${if (!first) members.firstOrNull { it.optString("userId") == memberId.value }?.optString("displayName") else context.value?.optString("fixedHandoverText")}") }
    )
}

/**
 * Edits are written to countsJson rather than to counts, so the parent re-parses the string and
 * recomputes the total and valid.
 */
@Composable private fun CashTable(denominations: List<Int>, counts: JSONObject, countsJson: MutableState<String>, busy: MutableState<Boolean>, modifier: Modifier) {
    Panel(modifier) { Text("CASH DRAWER", color = retailOrange, style = MaterialTheme.typography.labelSmall); Text("Denomination count", style = MaterialTheme.typography.titleLarge)
        Row(Modifier.fillMaxWidth().background(retailOrange).padding(8.dp)) { Text("Value", color = Color.White, modifier = Modifier.weight(1f)); Text("Quantity", color = Color.White, modifier = Modifier.weight(1f)); Text("Amount", color = Color.White, modifier = Modifier.weight(1f)) }
        denominations.forEach { value ->
            val count = counts.optString(value.toString())
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Accepts only text of up to six digits, including empty text, which clears the
                // field. Any other input is ignored and the field keeps its old text. Six digits
                // allow values such as 200000, which is flagged by isError and also fails valid
                // because it is above 100000.
                Text("₹$value.00", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold); OutlinedTextField(count, { text -> if (text.length <= 6 && text.all(Char::isDigit)) { val next = JSONObject(countsJson.value).put(value.toString(), text); countsJson.value = next.toString() } }, modifier = Modifier.weight(1f), placeholder = { Text("0") }, isError = count.isNotEmpty() && count.toIntOrNull() !in 0..100_000, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), enabled = !busy.value)
                // Row amount uses the same blank-as-zero rule as the total, for example 4 × 50
                // shows ₹200.
                Text("₹${BigDecimal(value).multiply(BigDecimal(count.toIntOrNull() ?: 0))}", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            }; HorizontalDivider(color = retailLine)
        }
    }
}

/**
 * Receives the parent's state holders and writes the terminal, member, confirmation, remarks and
 * review flag into them. The valid flag arrives already computed.
 */
@Composable private fun Handover(first: Boolean, remarks: MutableState<String>, valid: Boolean, back: () -> Unit, terminalMenu: MutableState<Boolean>, loading: MutableState<Boolean>, busy: MutableState<Boolean>, terminals: MutableState<List<JSONObject>>, terminal: MutableState<String>, error: MutableState<String?>, context: MutableState<JSONObject?>, memberMenu: MutableState<Boolean>, contextLoading: MutableState<Boolean>, members: List<JSONObject>, memberId: MutableState<String>, firstConfirmed: MutableState<Boolean>, total: BigDecimal, review: MutableState<Boolean>, modifier: Modifier) {
    Panel(modifier) {
        Text("TERMINAL / COUNTER", style = MaterialTheme.typography.labelMedium)
        // The button shows the terminal's displayName while the menu lists codes. Choosing one
        // clears the error and triggers the parent's context effect.
        Box { OutlinedButton({ terminalMenu.value = true }, enabled = !loading.value && !busy.value, modifier = Modifier.fillMaxWidth()) { Text(terminals.value.firstOrNull { it.optString("code") == terminal.value }?.optString("displayName") ?: "Select terminal…", fontWeight = FontWeight.Bold, color = retailOrange) }; DropdownMenu(terminalMenu.value, { terminalMenu.value = false }) { terminals.value.forEach { row -> DropdownMenuItem({ Text(row.optString("code")) }, onClick = { terminal.value = row.optString("code"); error.value = null; terminalMenu.value = false }) } } }
        Text("HANDED OVER BY", style = MaterialTheme.typography.labelMedium)
        // first is true only when a context is loaded, so the non-null assertion holds in this
        // branch.
        if (first) Text(context.value!!.optString("fixedHandoverText"))
        else Box { OutlinedButton({ memberMenu.value = true }, enabled = context.value != null && !contextLoading.value && !busy.value, modifier = Modifier.fillMaxWidth()) { Text(members.firstOrNull { it.optString("userId") == memberId.value }?.optString("displayName") ?: if (terminal.value.isBlank()) "Select terminal first…" else "Select a team member…", fontWeight = FontWeight.Bold, color = retailOrange) }; DropdownMenu(memberMenu.value, { memberMenu.value = false }) { members.forEach { row -> DropdownMenuItem({ Text(row.optString("displayName")) }, onClick = { memberId.value = row.optString("userId"); memberMenu.value = false }) } } }
        if (contextLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Only enabled on a first shift. For other shifts the box stays false, because the context
        // effect resets it on each load.
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(firstConfirmed.value, { firstConfirmed.value = it }, enabled = first && !busy.value); Text("This is the first shift of this terminal business day.", style = MaterialTheme.typography.bodySmall) }
        // Remarks are cut to 500 characters as they are typed.
        OutlinedTextField(remarks.value, { remarks.value = it.take(500) }, modifier = Modifier.fillMaxWidth(), label = { Text("Opening remarks") }, placeholder = { Text("Optional") }, minLines = 2, enabled = !busy.value)
        Row(Modifier.fillMaxWidth().background(retailOrange.copy(alpha = .08f)).padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) { Text("Opening cash total"); Text("₹$total", color = retailOrange, fontWeight = FontWeight.Bold) }
        // Only opens the review dialog. The request itself is sent from the dialog's confirm
        // button.
        Primary("Confirm & start POS session", valid) { review.value = true }
        TextButton(back, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = !busy.value) { Text("Back to stores", fontWeight = FontWeight.Bold, color = retailOrange) }
        Text("After confirmation the opening amount cannot be silently edited. Corrections require an audited workflow.", color = retailMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable internal fun ActiveShiftsDialog(model: ErpViewModel, close: () -> Unit) {
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }; val error = remember { mutableStateOf<String?>(null) }; val loading = remember { mutableStateOf(true) }
    val retry = remember { mutableIntStateOf(0) }; val selected = remember { mutableStateOf<JSONObject?>(null) }
    val catalog = remember { ScreenCatalog(model.getApplication<Application>()) }
    // Null when the user's permissions do not expose this endpoint id under Point of Sale. Rows
    // can then still be tapped, but no sheet opens.
    val endpoint = catalog.endpoints("Point of Sale", model.identity?.permissions ?: emptySet()).firstOrNull { it.id == "CashierSessionController.forceClose.POST" }
    // Reloads whenever Retry or a completed action bumps the counter. The error is cleared only
    // after a successful load.
    LaunchedEffect(retry.intValue) { loading.value = true; try { rows.value = model.api("/api/v1/pos/sessions/open").records(); error.value = null } catch (e: Exception) { error.value = e.message } finally { loading.value = false } }
    AlertDialog(onDismissRequest = close, confirmButton = { ErpButton(close) { Text("Close", fontWeight = FontWeight.Bold, color = retailOrange) } }, title = { Text("Active shifts") }, text = {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty message appears only after a load that returned no rows and raised no
            // error.
            ErrorNotice(error.value); if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth()); if (!loading.value && error.value == null && rows.value.isEmpty()) Text("No active shifts.")
            rows.value.forEach { row -> RecordCard(row) { selected.value = row } }; if (error.value != null) TextButton({ retry.intValue += 1 }) { Text("Retry", fontWeight = FontWeight.Bold, color = retailOrange) }
        }
    })
    // Works on copies: the endpoint source is re-parsed with its label replaced, and the row gets
    // a sessionId taken from its own field or, if that is missing, from recordId(row). Dismissing
    // clears the selection, and completing also bumps retry so the list reloads.
    selected.value?.let { row -> endpoint?.let { ActionSheet(Endpoint(JSONObject(it.source.toString()).put("label", "Force-close shift")), model, JSONObject(row.toString()).put("sessionId", row.optString("sessionId", recordId(row))), null, { selected.value = null }) { selected.value = null; retry.intValue += 1 } } }
}
