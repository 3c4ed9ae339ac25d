/*
 * Draws the payment step of a checkout sheet as a scrolling column that shows the quoted payable
 * amount and edits state holders owned by the caller. The user either splits the amount across
 * several methods or picks one method, then enters the amount received, an optional reference and
 * delivery or change options. The final button only sets the review flag, so the caller does the
 * actual completion. While busy is true, every input is disabled.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.retailOrange

import org.json.JSONObject

@Composable internal fun ColumnScope.PaymentSheetContent(
    noMonetaryDue: Boolean, rewardOnly: Boolean, quote: JSONObject, split: MutableState<Boolean>,
    busy: Boolean, portions: MutableState<JSONObject>, mode: MutableState<String>,
    amount: MutableState<String>, reference: MutableState<String>, send: MutableState<Boolean>,
    canRetain: Boolean, retain: MutableState<Boolean>, review: MutableState<Boolean>
) {
    // imePadding combined with verticalScroll keeps the lower fields reachable while the keyboard
    // is open.
    Column(Modifier.imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Payment", style = MaterialTheme.typography.headlineSmall)
        if (noMonetaryDue) Text(if (rewardOnly) "Fully paid with reward points" else "No monetary payment due", color = retailOrange)
        // optString gives an empty string when netPayable is absent, so the label then reads just
        // "Payable ₹".
        Text("Payable ₹${quote.optString("netPayable")}", fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) { Switch(checked = split.value, onCheckedChange = { split.value = it }, enabled = !busy && !noMonetaryDue); Text("Split payment") }
        if (split.value && !noMonetaryDue) {
            listOf("CASH", "CARD", "UPI", "CREDIT").forEach { method ->
                Entry(human(method) + " amount", portions.value.optString(method), { portions.value = JSONObject(portions.value.toString()).put(method, it) }, enabled = !busy)
            }
        } else Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A chip shows as selected only when mode matches it exactly, and never when nothing
            // is due.
            listOf("CASH", "UPI", "CARD", "CREDIT").forEach { method ->
                FilterChip(!noMonetaryDue && mode.value == method, { mode.value = method }, { PaymentChipLabel(method) }, enabled = !busy && !noMonetaryDue)
            }
        }
        // When nothing is due the field shows "0" but leaves amount unchanged.
        Entry("Amount received", if (noMonetaryDue) "0" else amount.value, { amount.value = it }, enabled = !busy && !noMonetaryDue)
        // A reference is asked for in split mode or for UPI and CARD. For example, mode "CASH"
        // hides it.
        if (!noMonetaryDue && (split.value || mode.value !in listOf("CASH", "CREDIT"))) Entry("Payment reference", reference.value, { reference.value = it }, enabled = !busy)
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(send.value, { send.value = it }, enabled = !busy); Text("Send invoice on WhatsApp") }
        // The box shows unchecked whenever canRetain is false, even if retain still holds true.
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(retain.value && canRetain, { retain.value = it }, enabled = !busy && canRetain); Text("Retain cash change as customer advance") }
        // Enabled only if the amount parses as a BigDecimal. For example, "250.50" passes, while
        // "" and "250,5" do not, unless nothing is due.
        Primary(if (busy) "Completing…" else "Review payment", !busy && (noMonetaryDue || amount.value.toBigDecimalOrNull() != null), { review.value = true })
    }
}
