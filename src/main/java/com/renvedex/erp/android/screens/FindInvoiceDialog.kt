/*
 * Shows a modal that looks up one invoice by the number typed in, using the view model's API call,
 * and renders the returned JSON as header fields, item panels, totals, payments and points. Four
 * remembered states drive it: the typed number, the fetched receipt, a busy flag and an error
 * message. Pressing find clears the old result and launches the lookup in the composition's
 * coroutine scope, which then sets either the receipt or the error. Editing the number clears
 * both, so a shown receipt belongs to the number in the field.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.retailMuted
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun FindInvoiceDialog(vm: ErpViewModel, close: () -> Unit) {
    var number by remember { mutableStateOf("") }
    var receipt by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // The close button is disabled while a lookup runs.
    CustomerModal("Find invoice", busy, close, {
        TextButton(close, enabled = !busy) { Text("Close") }
    }) {
        // Each edit drops the previous receipt and error.
        Entry("Invoice number", number, { number = it; receipt = null; error = null }, enabled = !busy)
        // Enabled only for a non-blank number when no lookup is running, so whitespace-only input
        // cannot start a search.
        Primary("Find invoice", number.isNotBlank() && !busy, {
            focus.clearFocus()
            busy = true
            // Clearing before the launch keeps a stale invoice or message from showing under the
            // progress bar.
            receipt = null
            error = null
            scope.launch {
                try {
                    receipt = lookupReturnInvoice(number) { vm.api(it) }
                } catch (cancelled: CancellationException) {
                    // Cancellation, for example when the dialog leaves composition and its scope
                    // is cancelled, is rethrown so it is not shown as a lookup error.
                    throw cancelled
                } catch (e: Exception) {
                    // The generic message is used only when the exception carries no message of
                    // its own.
                    error = e.message ?: "Could not find invoice. Check the invoice number and try again."
                } finally {
                    // Runs on success, failure and cancellation, so the controls are re-enabled in
                    // every case.
                    busy = false
                }
            }
        })
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        ErrorNotice(error)
        receipt?.let { invoice ->
            HorizontalDivider()
            Text(customerText(invoice, "invoiceNumber"), style = MaterialTheme.typography.titleLarge)
            // Fields whose text is blank are skipped rather than shown empty.
            listOf("status" to "Status", "storeName" to "Store", "customer" to "Customer", "cashier" to "Cashier", "terminal" to "Terminal").forEach { (key, label) ->
                customerText(invoice, key).takeUnless { it.isBlank() }?.let { CustomerValue(label, it) }
            }
            customerText(invoice, "completedAt").takeUnless { it.isBlank() }?.let { CustomerValue("Completed", formatTimestamp(it)) }
            Text("Items", style = MaterialTheme.typography.titleMedium)
            invoice.optJSONArray("lines")?.let { objects(it) }?.forEach { line ->
                Panel {
                    Text(customerText(line, "productName"), fontWeight = FontWeight.SemiBold)
                    Text(customerText(line, "skuCode"), color = retailMuted)
                    CustomerValue("Quantity", customerText(line, "quantity"))
                    CustomerValue("Rate", money(line.opt("rate")))
                    CustomerValue("Amount", money(line.opt("lineTotal")))
                    // Shown only when the text parses as a number above zero: "0", "-1" or
                    // non-numeric text hide the row, while "2.5" shows it as the raw text.
                    customerText(line, "returnedQuantity").toBigDecimalOrNull()?.takeIf { it.signum() == 1 }?.let {
                        CustomerValue("Returned quantity", customerText(line, "returnedQuantity"))
                    }
                }
            }
            Text("Invoice totals", style = MaterialTheme.typography.titleMedium)
            // Each total appears only when its key exists and is not JSON null, so a zero amount
            // is still listed.
            listOf(
                "grossAmount" to "Gross amount",
                "lineDiscountAmount" to "Item discount",
                "promotionDiscountAmount" to "Promotion discount",
                "additionalDiscountAmount" to "Additional discount",
                "cgstAmount" to "CGST",
                "sgstAmount" to "SGST",
                "igstAmount" to "IGST",
                "cessAmount" to "Cess",
                "currentPurchaseAmount" to "Current purchase",
                "previousCreditSettled" to "Previous due settled",
                "advanceAppliedPreviousDue" to "Advance applied to previous due",
                "advanceAppliedCurrentBill" to "Advance applied to bill",
                "netPayable" to "Net payable",
                "appliedPaymentAmount" to "Applied payment",
                "creditAmount" to "Credit",
                "changeReturnedAmount" to "Change returned",
                "changeRetainedAmount" to "Change retained",
                "remainingPreviousDue" to "Remaining previous due"
            ).forEach { (key, label) ->
                if (invoice.has(key) && !invoice.isNull(key)) CustomerValue(label, money(invoice.opt(key)))
            }
            // A missing tenders array becomes an empty list, which also hides the Payments
            // heading.
            val tenders = invoice.optJSONArray("tenders")?.let { objects(it) } ?: emptyList()
            if (tenders.isNotEmpty()) Text("Payments", style = MaterialTheme.typography.titleMedium)
            tenders.forEach { tender ->
                CustomerValue(customerText(tender, "mode").replace('_', ' '), money(tender.opt("amount")))
                customerText(tender, "reference").takeUnless { it.isBlank() }?.let { CustomerValue("Reference", it) }
            }
            // Points follow the same present-and-not-null rule but are shown as plain text, not
            // money.
            listOf("pointsUsed" to "Points used", "pointsEarned" to "Points earned", "pointsBalance" to "Points balance").forEach { (key, label) ->
                if (invoice.has(key) && !invoice.isNull(key)) CustomerValue(label, customerText(invoice, key))
            }
        }
    }
}
