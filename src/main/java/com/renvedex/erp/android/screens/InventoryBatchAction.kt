/*
 * Shows the dialog for one action on a stock batch, chosen by the action string. Correction and
 * expiry hand off to StockAdjustmentEditor, block and unblock go to ProductConfirm, and any other
 * action opens an inline form. In that form, "commercial" edits MRP, discount and tax profile, and
 * anything else builds a stock adjustment request. The form checks its fields, builds a JSON
 * payload, stores it in frozen and posts it in a coroutine. Retries reuse that payload until the
 * server rejects it with 400 or 422, and done receives the message to show after success.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice

import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
internal fun InventoryBatchAction(vm: ErpViewModel, batch: JSONObject, action: String, close: () -> Unit, done: (String) -> Unit) {
    if (action == "correction" || action == "expiry") {
        // Expiry maps to EXPIRY_DATE_CORRECTION and correction to PHYSICAL_INCREASE. The success
        // message takes adjustmentNumber from the payload the editor passes back.
        StockAdjustmentEditor(vm, batch, if (action == "expiry") "EXPIRY_DATE_CORRECTION" else "PHYSICAL_INCREASE", close) { payload ->
            done("${payload.customerText("adjustmentNumber")} submitted for approval.")
        }
        return
    }
    if (action == "block" || action == "unblock") {
        // The batch id is encoded into the path, and the action string itself becomes the last
        // segment, e.g. /stock-batches/{id}/block.
        ProductConfirm(
            vm,
            if (action == "block") "Block batch" else "Unblock batch",
            "${batch.customerText("productName")} · ${batch.customerText("internalBatchCode")}\nEnter the reason for this change.",
            "/api/v1/inventory/stock-batches/${batch.getString("id").encode()}/$action",
            "POST",
            true,
            close
        ) { done(if (action == "block") "Batch blocked from POS sale." else "Batch unblocked.") }
        return
    }
    // Every action not handled above that isn't commercial falls through to the stock adjustment
    // request form.
    val commercial = action == "commercial"
    var mrp by remember { mutableStateOf(batch.customerText("mrp")) }
    var discount by remember { mutableStateOf(batch.customerText("discountPercent").ifBlank { "0" }) }
    var tax by remember { mutableStateOf(batch.customerText("taxProfileId")) }
    var taxes by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var type by remember { mutableStateOf(if (action == "expiry") "EXPIRY_DATE_CORRECTION" else "PHYSICAL_DECREASE") }
    var quantity by remember { mutableStateOf("") }
    var expiry by remember { mutableStateOf(batch.customerText("expiresOn")) }
    var treatment by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // loading starts true for commercial, so the submit button stays disabled until the first
    // tax-profile fetch finishes.
    var loading by remember { mutableStateOf(commercial) }
    // frozen holds the payload once it has been submitted. While it is non-null the inputs are
    // locked and the button resends the same payload.
    var frozen by remember { mutableStateOf<JSONObject?>(null) }
    // Incrementing retry rekeys the LaunchedEffect below, which reruns the tax-profile fetch.
    var retry by remember { mutableIntStateOf(0) }
    // Created once while this dialog stays in composition, so every retry of an adjustment request
    // carries the same requestId.
    val requestId = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // CancellationException is rethrown, so leaving the composition cancels the fetch instead of
    // reporting an error. Any other failure shows its message.
    LaunchedEffect(retry) {
        if (commercial) {
            loading = true
            try { taxes = vm.api("/api/v1/inventory/tax-profiles").records(); error = null }
            catch (failure: CancellationException) { throw failure }
            catch (failure: Exception) { error = failure.message }
            finally { loading = false }
        }
    }
    val locked = busy || frozen != null
    CustomerModal(
        if (commercial) "Correct price & tax" else if (action == "expiry") "Correct expiry" else "Request stock correction",
        busy,
        close,
        footer = {
            Column {
                ErrorNotice(error)
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                ErpButton({
                    error = null
                    try {
                        // A payload that was already submitted is resent unchanged on retry.
                        val payload = frozen ?: JSONObject().put("reason", reason.trim().also {
                            // require throws IllegalArgumentException, which the outer catch turns
                            // into the shown error. A reason of only spaces fails here because it
                            // is trimmed first.
                            require(it.isNotEmpty()) { "Enter a reason." }
                        }).also {
                            if (commercial) {
                                it.put("mrp", receiptDecimal(mrp, "MRP"))
                                // Discount text that doesn't parse as a decimal, such as a cleared
                                // field, stops the submission here.
                                it.put("discountPercent", discount.toBigDecimalOrNull() ?: throw IllegalArgumentException("Enter a valid discount."))
                                // The rate itself isn't used. Any exception productRate throws
                                // aborts the submission with its message.
                                productRate(mrp, discount)
                                // The tax id must match a loaded profile. If the fetch failed and
                                // taxes is empty, saving fails until Retry loads the list.
                                require(taxes.any { entry -> entry.getString("id") == tax }) { "Select a tax profile." }
                                it.put("taxProfileId", tax)
                            } else {
                                it.put("requestId", requestId).put("batchId", batch.getString("id")).put("type", type)
                                // LocalDate.parse accepts only ISO year-month-day text, and a
                                // month of 13 also throws. The parse exception's message becomes
                                // the error.
                                if (type == "EXPIRY_DATE_CORRECTION") { require(expiry.isNotBlank()) { "Select the corrected expiry date." }; LocalDate.parse(expiry); it.put("requestedExpiryDate", expiry) }
                                else it.put("quantity", receiptDecimal(quantity, "Quantity"))
                                // Ledger treatment is required and sent only for
                                // PHYSICAL_INCREASE. A treatment chosen before switching to
                                // another type is left out.
                                if (type == "PHYSICAL_INCREASE") { require(treatment.isNotBlank()) { "Select purchase ledger treatment." }; it.put("purchaseLedgerTreatment", treatment) }
                            }
                        }; frozen = payload; busy = true; scope.launch {
                        // The commercial correction posts to the batch's own endpoint, and
                        // requests post to /api/v1/stock-adjustments. frozen is cleared only for
                        // an ErpFailure with status 400 or 422, letting the user edit and rebuild.
                        // Any other failure keeps the payload for an identical retry.
                        try { vm.api(if (commercial) "/api/v1/inventory/stock-batches/${batch.getString("id").encode()}/commercial-correction" else "/api/v1/stock-adjustments", "POST", payload); done(if (commercial) "Batch price and tax corrected with audit evidence." else "Stock correction requested. Approval is required before stock changes.") }
                        catch (failure: CancellationException) { throw failure }
                        catch (failure: Exception) { if (failure is ErpFailure && failure.status in listOf(400, 422)) frozen = null; error = failure.message }
                        finally { busy = false }
                    }
                    } catch (failure: Exception) { error = failure.message }
                }, enabled = !busy && !loading) { Text(if (frozen != null) "Retry same request" else if (commercial) "Save correction" else "Submit request") }
            }
        }
    ) {
        Text(batch.customerText("productName"), style = MaterialTheme.typography.titleLarge)
        Text(batch.customerText("internalBatchCode"))
        // Available quantity is read with opt, so a missing field reaches stockNumber as null.
        CustomerValue("Available", stockNumber(batch.opt("availableQuantity")))
        if (commercial) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Shown whenever the list is empty after loading, whether the fetch failed or returned
            // no records.
            if (taxes.isEmpty() && !loading) TextButton({ retry++ }) { Text("Retry") }
            // Inputs are truncated to 30, 20 and 500 characters. locked disables them while a
            // request runs or a payload is frozen.
            Entry("MRP", mrp, { mrp = it.take(30) }, enabled = !locked)
            Entry("Discount %", discount, { discount = it.take(20) }, enabled = !locked)
            // This is a read-only preview. When productRate throws for the current text, the field
            // shows blank.
            Entry("Selling price", runCatching { productRate(mrp, discount).toPlainString() }.getOrDefault(""), {}, enabled = false)
            ProductSelect("Tax profile", tax, taxes, !locked) { tax = it }
            Text("Changes apply to this batch and retain audit evidence.")
        } else {
            if (action != "expiry") CustomerChoice("Correction type", type, listOf(
                "PHYSICAL_INCREASE" to "Physical count increase", "PHYSICAL_DECREASE" to "Physical count decrease", "DAMAGED" to "Damaged", "EXPIRED" to "Expired",
                "THEFT_SHORTAGE" to "Theft / shortage", "DATA_CORRECTION_INCREASE" to "Data correction increase", "DATA_CORRECTION_DECREASE" to "Data correction decrease",
                "EXPIRY_DATE_CORRECTION" to "Expiry date correction"
            ), !locked) { type = it }
            // Only expiry correction swaps the quantity field for a date picker; every other type
            // asks for a quantity.
            if (type == "EXPIRY_DATE_CORRECTION") CustomerDate("Corrected expiry date", expiry, !locked) { expiry = it }
            else Entry("Quantity", quantity, { quantity = it.take(30) }, enabled = !locked)
            // The first option has an empty key, so nothing is preselected and the submit check
            // forces a real choice.
            if (type == "PHYSICAL_INCREASE") CustomerChoice("Purchase ledger treatment", treatment, listOf("" to "Select treatment", "DIRECT_PURCHASE" to "Direct purchase", "ALREADY_RECORDED_PO_GRN" to "Already recorded through PO / GRN"), !locked) { treatment = it }
            Text("This submits a correction request for approval.")
        }
        Entry("Reason", reason, { reason = it.take(500) }, enabled = !locked)
    }
}
