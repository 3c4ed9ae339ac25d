/*
 * Runs the returns screen, which has two separate lookups: one loads a sale by invoice number to
 * draft a return or cancellation, and the other fetches a completed return by its return number.
 * The draft takes per-line quantities, a reason, a refund mode and a reference, which payload()
 * packs into one request. The request goes first to vm.previewReturn, and only the confirm dialog
 * then sends the same payload to vm.createReturn. A single busy flag covers both lookups and the
 * submit steps, and disables their inputs while any call is running.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.RetailOrange
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The optional action adds a "New" button that is disabled while busy, and back is wired to the
 * arrow button.
 */
@Composable
fun ReturnsScreen(vm: ErpViewModel, action: (() -> Unit)? = null, back: () -> Unit) {
    val focusManager = LocalFocusManager.current
    var returnNumber by remember { mutableStateOf("") }
    var foundReturn by remember { mutableStateOf<JSONObject?>(null) }
    var returnError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var invoice by remember { mutableStateOf("") }
    var sale by remember { mutableStateOf<JSONObject?>(null) }
    // Holds the entered quantity text for each invoiceLineId; edits assign a fresh copy instead of
    // changing it in place, so Compose sees the state change.
    var quantities by remember { mutableStateOf(JSONObject()) }
    var reason by remember { mutableStateOf("") }
    var refundMode by remember { mutableStateOf("CASH") }
    var refundReference by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("RETURN") }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Sent with both preview and create, and replaced only after a new invoice loads or a return
    // completes; payload() below turns quantities {"a":"2","b":"","c":"-1"} into one line, a with
    // quantity 2, because blank text gives no number and -1 is not positive.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Only lines with a positive entered quantity are sent.
    fun payload(): JSONObject = JSONObject()
        .put("requestId", requestId).put("type", type).put("reason", reason).put("refundMode", refundMode).put("refundReference", refundReference)
        .put("lines", JSONArray().apply { quantities.keys().asSequence().forEach { key -> quantities.optString(key).toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.let { put(JSONObject().put("invoiceLineId", key).put("quantity", it)) } } })

    // A nested composable, so it reads and writes the screen's state directly rather than through
    // parameters.
    @Composable
    fun InvoiceSearch(modifier: Modifier = Modifier) {
        Panel(modifier) { Text("Original sale", color = RetailOrange, style = MaterialTheme.typography.labelMedium); Text("Find invoice", style = MaterialTheme.typography.titleLarge); Text("Enter the exact invoice number printed on the customer receipt.", style = MaterialTheme.typography.bodySmall)
            Entry("Original invoice number", invoice, { invoice = it }, enabled = !busy)
            Primary("Find invoice", invoice.isNotBlank() && !busy) { focusManager.clearFocus(); scope.launch {
                // Old preview and result are cleared first so they never sit beside a different
                // sale.
                busy = true; error = null; result = null; preview = null
                // Every returned line is seeded with an empty quantity, so nothing is sent until
                // the user types a number; a failed lookup clears the sale, and busy is reset on
                // either outcome.
                runCatching { val found = vm.returnableSale(invoice.trim()); quantities = JSONObject().apply { found.optJSONArray("lines")?.objects()?.forEach { put(it.optString("invoiceLineId"), "") } }; sale = found; requestId = UUID.randomUUID().toString() }
                    .onFailure { sale = null; error = it.message }; busy = false
            } }
            ErrorNotice(error)
        }
    }

    @Composable
    fun ReturnSearch(modifier: Modifier = Modifier) {
        Panel(modifier) { Text("Return credit note", color = RetailOrange, style = MaterialTheme.typography.labelMedium); Text("Find return", style = MaterialTheme.typography.titleLarge); Text("Find a completed return by its exact return number.", style = MaterialTheme.typography.bodySmall)
            Entry("Return number", returnNumber, { returnNumber = it }, enabled = !busy)
            // Uses its own returnError, so a failed return lookup does not overwrite the invoice
            // panel's error, though it still shares busy.
            Primary("Find return", returnNumber.isNotBlank() && !busy) { focusManager.clearFocus(); scope.launch { busy = true; returnError = null; runCatching { foundReturn = vm.returnCredit(returnNumber.trim()) }.onFailure { returnError = it.message }; busy = false } }
            ErrorNotice(returnError)
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Text("←") }
            Text("Returns", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            action?.let { TextButton(onClick = it, enabled = !busy) { Text("New") } }
        }
        // At 600dp or wider the two search panels share the row equally; narrower screens stack
        // them.
        BoxWithConstraints {
            if (maxWidth >= 600.dp) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { InvoiceSearch(Modifier.weight(1f)); ReturnSearch(Modifier.weight(1f)) }
            else Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { InvoiceSearch(); ReturnSearch() }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Everything below is shown only after a successful invoice lookup.
        sale?.let { current -> Text(current.optString("invoiceNumber"), fontWeight = FontWeight.Bold); Text("${current.optString("customer")} · ${formatTimestamp(current.optString("completedAt"))}")
            current.optJSONArray("lines")?.objects()?.forEach { line -> Panel {
                Text(line.optString("productName"), fontWeight = FontWeight.SemiBold)
                Text("Purchased ${line.optString("quantity")} · Returnable ${line.optString("returnableQuantity")}")
                // Each edit drops the preview, so a preview built from older quantities cannot be
                // confirmed.
                Entry("Return quantity", quantities.optString(line.optString("invoiceLineId")), { quantities = JSONObject(quantities.toString()).put(line.optString("invoiceLineId"), it); preview = null }, enabled = !busy) } }
            // Without POS_CANCELLATION_CREATE the chips are hidden and type stays at its default
            // of RETURN.
            if ((vm.identity?.permissions ?: emptySet()).contains("POS_CANCELLATION_CREATE")) Row { FilterChip(type == "RETURN", { type = "RETURN"; preview = null }, { Text("Return") }); FilterChip(type == "CANCELLATION", { type = "CANCELLATION"; preview = null }, { Text("Cancellation") }) }
            Entry("Reason", reason, { reason = it; preview = null }, enabled = !busy)
            // Scrolls sideways so the four chips fit on narrow screens.
            Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("CASH", "CARD", "UPI", "CREDIT_NOTE").forEach { mode -> FilterChip(refundMode == mode, { refundMode = mode; preview = null }, { Text(mode.human()) }) } }
            Entry("Refund reference", refundReference, { refundReference = it; preview = null }, enabled = !busy)
            // Enabled only with a non-blank reason and at least one positive quantity; for
            // example, reason "damaged" with all quantities blank leaves it disabled.
            Primary("Preview refund", !busy && reason.isNotBlank() && payload().getJSONArray("lines").length() > 0) {
                // Uses the invoice number from the loaded sale rather than the text field, which
                // the user may have edited since.
                focusManager.clearFocus(); scope.launch { busy = true; error = null; runCatching { preview = vm.previewReturn(current.optString("invoiceNumber"), payload()) }.onFailure { error = it.message }; busy = false } }
            // The dialog cannot be dismissed by tapping outside while a call is running.
            preview?.let { pending -> AlertDialog(onDismissRequest = { if (!busy) preview = null },
                confirmButton = { TextButton(onClick = { scope.launch {
                    busy = true; error = null
                    // On success the draft is reset and a new requestId is drawn; on failure the
                    // dialog stays open and the error appears inside it above the preview.
                    runCatching { result = vm.createReturn(current.optString("invoiceNumber"), payload()); preview = null; sale = null; quantities = JSONObject(); requestId = UUID.randomUUID().toString() }.onFailure { error = it.message }; busy = false
                } }, enabled = !busy) { Text("Confirm") } },
                dismissButton = { TextButton(onClick = { preview = null }, enabled = !busy) { Text("Cancel") } },
                title = { Text("Confirm refund") },
                text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { ErrorNotice(error); if (busy) LinearProgressIndicator(Modifier.fillMaxWidth()); RecordDetails(pending) {} } }) }
        }
        // Stays visible after the draft is cleared, until the next invoice lookup nulls it.
        result?.let { Panel { Text("Return completed", fontWeight = FontWeight.Bold); RecordDetails(it) {} } }
    }
    // Drawn outside the scrolling column, so it opens over the screen whatever the scroll
    // position; closing it only clears foundReturn.
    foundReturn?.let { details -> AlertDialog(onDismissRequest = { foundReturn = null }, confirmButton = { ErpButton(onClick = { foundReturn = null }) { Text("Close") } }, title = { Text("Return details") }, text = { Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Blank values and the text "null" are both shown as a dash.
        listOf("Return number" to "returnNumber", "Invoice number" to "invoiceNumber", "Customer" to "customer", "Type" to "type", "Status" to "status", "Refund mode" to "refundMode", "Reason" to "reason").forEach { (label, key) -> Text(label, style = MaterialTheme.typography.labelMedium); Text(details.optString(key).takeIf { it.isNotBlank() && it != "null" } ?: "—") }
        // Points use "—" only when the key is missing; money() formats the other amounts.
        Text("Created ${formatTimestamp(details.optString("createdAt"))}"); HorizontalDivider(); Text("Refund amount: ${money(details.opt("refundAmount"))}", fontWeight = FontWeight.Bold); Text("Credit reversed: ${money(details.opt("creditReversed"))}"); Text("Advance restored: ${money(details.opt("advanceRestored"))}"); Text("Points restored: ${details.optString("redeemedPointsRestored", "—")}")
        // Lists each returned line with its own quantity and refund, split by dividers.
        details.optJSONArray("lines")?.objects()?.forEach { HorizontalDivider(); Text(it.optString("productName"), fontWeight = FontWeight.SemiBold); Text("Quantity: ${it.optString("quantity")} · Refund: ${money(it.opt("refundAmount"))}") } } }) }
}
