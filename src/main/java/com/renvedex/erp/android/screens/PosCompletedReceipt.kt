/*
 * Shows the receipt for a just-finished point-of-sale bill inside a modal, first from the
 * completion payload and then from a fuller receipt fetched by invoice id. The fetch runs in a
 * LaunchedEffect only when the signed-in identity holds POS_RECEIPT_VIEW; its result, loading flag
 * and error text live in remembered state that resets whenever a different completion object
 * arrives. Every row reads from whichever JSON is current, so store header, totals, tenders and
 * loyalty fill in or change once the full receipt lands. ReceiptAmount and ReceiptValue render the
 * label/value rows, and missing, unparseable or non-positive amounts are mostly left out rather
 * than printed as zero.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.retailLine
import com.renvedex.erp.designsystem.retailMuted

import java.util.concurrent.CancellationException

import org.json.JSONObject

@Composable
fun PosCompletedReceipt(vm: ErpViewModel, completed: JSONObject, close: () -> Unit) {
    // Keyed on completed so a new sale starts with no fetched receipt instead of showing the
    // previous bill's items.
    var fullReceipt by remember(completed) { mutableStateOf<JSONObject?>(null) }
    var loading by remember(completed) { mutableStateOf(false) }
    var errorText by remember(completed) { mutableStateOf<String?>(null) }
    // Not keyed on completed; bumping it only serves to change the LaunchedEffect key and rerun
    // the fetch.
    var retry by remember { mutableIntStateOf(0) }
    val canView = "POS_RECEIPT_VIEW" in (vm.identity?.permissions ?: emptySet())
    // Restarts when either the completion payload changes or Retry increments the counter; the
    // previous run is cancelled by Compose.
    LaunchedEffect(completed, retry) {
        // Without permission no request is made, so loading stays false, errorText stays null and
        // the item area shows the permission message instead.
        if (!canView) return@LaunchedEffect
        loading = true
        // Cleared before each attempt so a retry hides the old error while it loads.
        errorText = null
        try {
            // A blank invoice id throws here and lands in the generic catch below, producing the
            // error text with the "Invoice reference is unavailable." message.
            val invoiceId = customerText(completed, "invoiceId")
                .ifBlank { throw IllegalArgumentException("Invoice reference is unavailable.") }
            // If the response is not a JSONObject the cast throws ClassCastException, which is
            // also reported through errorText rather than crashing.
            fullReceipt = vm.api("/api/v1/pos/receipts/${encode(invoiceId)}") as JSONObject
        } catch (e: CancellationException) {
            // Rethrown so cancelling the effect (new key or leaving composition) stops the
            // coroutine instead of being shown as a load error.
            throw e
        } catch (e: Exception) {
            // Worded to confirm the sale because the completion payload is still rendered below;
            // only the itemized detail is missing.
            errorText = "Bill completed successfully. Receipt details could not load: ${e.message}"
        } finally {
            // Runs on success, failure and cancellation, so the progress bar never stays on after
            // the effect ends.
            loading = false
        }
    }
    CustomerModal("Sale completed", false, close, footer = { Primary("Done", true, close) }) {
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        ErrorNotice(errorText)
        if (errorText != null) {
            // Incrementing retry changes the effect key, which relaunches the fetch and clears
            // this error.
            TextButton({ retry++ }) { Text("Retry") }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shape = MaterialTheme.shapes.small
        ) {
            // Until the fetch succeeds (or forever if it fails or is not allowed) every field
            // below is read from the completion payload.
            val receipt = fullReceipt ?: completed
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Falls back to the identity's store name, then to empty, in which case the
                // centred title is skipped entirely.
                val businessName = customerText(receipt, "businessName").ifBlank { vm.identity?.store ?: "" }
                if (businessName.isNotBlank()) {
                    Text(
                        businessName,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // Each value is skipped when blank or identical to the title, e.g. storeName "Main
                // Mart" under title "Main Mart" prints once.
                listOf("storeName", "storeMobile", "storeEmail").forEach { key ->
                    customerText(receipt, key).takeIf { it.isNotBlank() && it != businessName }
                        ?.let {
                            Text(
                                it,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                }
                customerText(receipt, "storeGstin").takeIf { it.isNotBlank() }?.let {
                    Text(
                        "GSTIN: $it",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                HorizontalDivider()
                Text("SALES RECEIPT", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                // Uses the fetched receipt's number when present, else the completion payload's,
                // so the row appears even before loading finishes.
                ReceiptValue(
                    "Invoice",
                    customerText(receipt, "invoiceNumber").ifBlank { customerText(completed, "invoiceNumber") }
                )
                customerText(receipt, "completedAt").takeIf { it.isNotBlank() }?.let {
                    // The timestamp string is passed unchanged to formatTimestamp for display.
                    ReceiptValue("Date", it.formatTimestamp())
                }
                listOf("customer" to "Customer", "cashier" to "Cashier", "terminal" to "Counter").forEach { (key, label) ->
                    customerText(receipt, key).takeIf { it.isNotBlank() }?.let { ReceiptValue(label, it) }
                }
                HorizontalDivider()
                // The item table is drawn only from the fetched receipt; lines in the completion
                // payload are never rendered here.
                if (fullReceipt != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "Qty",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            "Rate",
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.End,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            "Amount",
                            modifier = Modifier.weight(1.2f),
                            textAlign = TextAlign.End,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // Each line renders its product name, then a Qty/Rate/Amount row, optional
                    // extras and a divider.
                    receipt.optJSONArray("lines")?.objects()?.forEach { line ->
                        Text(
                            customerText(line, "productName"),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                customerText(line, "quantity"),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // A missing or null rate shows an em dash rather than a formatted
                            // zero.
                            Text(
                                line.receiptMoney("rate"),
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                line.receiptMoney("lineTotal"),
                                modifier = Modifier.weight(1.2f),
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Only extras that parse to a value above zero appear; e.g. freeQuantity
                        // "2.000" becomes "Free qty: 2" and itemDiscount goes through money,
                        // joined with " · ".
                        listOf("freeQuantity" to "Free qty", "itemDiscount" to "Item discount")
                            .mapNotNull { (key, label) ->
                                customerText(line, key).toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.let {
                                    "$label: ${if (key == "itemDiscount") money(it) else it.stripTrailingZeros().toPlainString()}"
                                }
                            }
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                Text(
                                    it.joinToString(" · "),
                                    color = retailMuted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        HorizontalDivider(color = retailLine)
                    }
                } else {
                    Text(
                        when {
                            loading -> "Loading invoice items…"
                            !canView -> "Itemized receipt requires receipt-view permission."
                            else -> "Invoice items are currently unavailable."
                        },
                        color = retailMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Gross amount is shown even when zero, but skipped when the key is missing or not
                // numeric.
                ReceiptAmount(receipt, "grossAmount", "Gross amount")
                listOf(
                    "lineDiscountAmount" to "Item discounts",
                    "promotionDiscountAmount" to "Promotion savings",
                    "additionalDiscountAmount" to "Additional discount",
                    "cgstAmount" to "CGST",
                    "sgstAmount" to "SGST",
                    "igstAmount" to "IGST",
                    "cessAmount" to "Cess",
                    "taxAmount" to "Tax",
                    "rewardBenefitAmount" to "Reward savings",
                    "rewardBenefit" to "Reward savings"
                ).forEach { (key, label) -> ReceiptAmount(receipt, key, label, positiveOnly = true) }
                // Shown whenever numeric, bold, as the purchase subtotal before previous-due and
                // advance adjustments.
                ReceiptAmount(receipt, "currentPurchaseAmount", "Purchase total", bold = true)
                listOf(
                    "previousCreditSettled" to "Previous due settled",
                    "advanceAppliedPreviousDue" to "Advance used for previous due",
                    "advanceAppliedCurrentBill" to "Advance used for purchase"
                ).forEach { (key, label) -> ReceiptAmount(receipt, key, label, positiveOnly = true) }
                HorizontalDivider()
                // Like the gross amount, this bold total is hidden only when the key is absent or
                // non-numeric.
                ReceiptAmount(receipt, "netPayable", "TOTAL PAYABLE", bold = true)
                HorizontalDivider()
                Text("PAYMENT", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                // Each tender's mode has underscores turned into spaces, e.g. BANK_TRANSFER shows
                // as "BANK TRANSFER", with its reference row directly after when present.
                receipt.optJSONArray("tenders")?.objects()?.forEach { tender ->
                    ReceiptValue(
                        customerText(tender, "mode").replace('_', ' '),
                        tender.receiptMoney("amount")
                    )
                    customerText(tender, "reference").takeIf { it.isNotBlank() }?.let {
                        ReceiptValue("Reference", it)
                    }
                }
                // Tendered and applied amounts are not positiveOnly, so a zero value still prints.
                ReceiptAmount(receipt, "tenderedAmount", "Amount tendered")
                ReceiptAmount(receipt, "appliedPaymentAmount", "Payment applied")
                listOf(
                    "creditAmount" to "New credit",
                    "creditPosted" to "New credit",
                    "changeReturnedAmount" to "Change returned",
                    "changeRetainedAmount" to "Change retained as advance",
                    "remainingPreviousDue" to "Previous due remaining",
                    "shortReceivableAmount" to "Amount still receivable"
                ).forEach { (key, label) -> ReceiptAmount(receipt, key, label, positiveOnly = true) }
                // The two sources name the loyalty fields differently, so the key set follows
                // whichever object is being read.
                val loyaltyLabels = if (fullReceipt != null) {
                    listOf(
                        "pointsUsed" to "Points used",
                        "pointsEarned" to "Points earned",
                        "pointsBalance" to "Points balance"
                    )
                } else {
                    listOf(
                        "redeemedPoints" to "Points used",
                        "newlyEarnedPoints" to "Points earned",
                        "remainingPoints" to "Points balance"
                    )
                }
                // The section appears only if some value is strictly positive; then every numeric
                // one prints, so used 0, earned 12, balance 40 shows all three rows including the
                // 0.
                if (loyaltyLabels.any { (key, _) -> customerText(receipt, key).toBigDecimalOrNull()?.signum() == 1 }) {
                    HorizontalDivider()
                    loyaltyLabels.forEach { (key, label) ->
                        customerText(receipt, key).toBigDecimalOrNull()?.let {
                            ReceiptValue(label, it.stripTrailingZeros().toPlainString())
                        }
                    }
                }
                // The policy text, with its divider, is added only when the receipt supplies a
                // non-blank value.
                customerText(receipt, "returnPolicy").takeIf { it.isNotBlank() }?.let {
                    HorizontalDivider()
                    Text(
                        it,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                HorizontalDivider()
                Text(
                    "Thank you for shopping with us!",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Absent keys and JSON null both give an em dash; any other raw value is handed to money as is.
 */
private fun JSONObject.receiptMoney(key: String): String =
    if (has(key) && !isNull(key)) money(opt(key)) else "—"

/**
 * Draws one money row from a numeric field, or nothing when the value cannot be used.
 */
@Composable
private fun ReceiptAmount(
    receipt: JSONObject,
    key: String,
    label: String,
    positiveOnly: Boolean = false,
    bold: Boolean = false
) {
    // Missing or unparseable values return before composing anything, so no empty row is left
    // behind.
    val value = customerText(receipt, key).toBigDecimalOrNull() ?: return
    // With positiveOnly, "0.00" or any negative amount is hidden; without it zero still prints.
    if (positiveOnly && value.signum() <= 0) return
    ReceiptValue(label, money(value), bold)
}

/**
 * Lays out a label and value in two equal-width columns, the value right-aligned; bold switches
 * both texts to titleSmall and bold weight.
 */
@Composable
private fun ReceiptValue(label: String, value: String, bold: Boolean = false) =
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = if (bold) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodySmall,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            style = if (bold) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodySmall,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
        )
    }
