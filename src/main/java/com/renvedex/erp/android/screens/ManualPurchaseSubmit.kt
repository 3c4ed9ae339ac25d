/*
 * Keeps references to the manual-purchase form state and submits it. submit requires the GRN and
 * the supplier invoice to be filled and the taxable, GST, gross and paid amounts to parse as
 * decimals. It then posts them to the manual purchase-ledger endpoint and calls done. Any failure
 * message is written to error, and busy is cleared in finally whatever happens.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Each field is a MutableState held by reference, so submit reads the values current when it runs,
 * not those at construction.
 */
internal class ManualPurchaseSubmit(
    private val vm: ErpViewModel,
    private val done: () -> Unit,
    private val grn: MutableState<String>,
    private val invoice: MutableState<String>,
    private val taxable: MutableState<String>,
    private val gst: MutableState<String>,
    private val gross: MutableState<String>,
    private val paid: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val invoiceDate: MutableState<String>,
    private val dueDate: MutableState<String>,
    private val mode: MutableState<String>,
    private val reference: MutableState<String>,
    private val error: MutableState<String?>
) {
    /**
     * As a suspend function, submit must be called from a coroutine.
     */
    suspend fun submit() { try {
        require(grn.value.isNotBlank()) { "Enter the GRN number." }
        require(invoice.value.isNotBlank()) { "Enter the supplier invoice." }
        // These checks only test that the amounts parse, so zero or negative taxable, GST and
        // gross values pass.
        require(taxable.value.toBigDecimalOrNull() != null) { "Enter taxable amount." }
        require(gst.value.toBigDecimalOrNull() != null) { "Enter GST amount." }
        require(gross.value.toBigDecimalOrNull() != null) { "Enter gross amount." }
        // The parsed paid amount is kept only to decide whether a payment date is sent.
        val paidAmount = requireNotNull(paid.value.toBigDecimalOrNull()) { "Enter paid amount." }
        busy.value = true
        // GRN, invoice and reference are trimmed, but the amounts go as the raw strings. Paid
        // "250.00" sends invoiceDate as paymentDate. Paid "0.00" sends null, because BigDecimal
        // comparison ignores scale and "0.00" is not above ZERO.
        vm.api("/api/v1/purchase-ledger/manual", "POST", JSONObject()
            .put("grnNumber", grn.value.trim())
            .put("supplierInvoiceNumber", invoice.value.trim())
            .put("invoiceDate", invoiceDate.value)
            .put("dueDate", dueDate.value.ifBlank { JSONObject.NULL })
            .put("taxableAmount", taxable.value)
            .put("gstAmount", gst.value)
            .put("grossAmount", gross.value)
            .put("paidAmount", paid.value)
            .put("paymentMode", mode.value.ifBlank { JSONObject.NULL })
            .put("paymentDate", if (paidAmount > BigDecimal.ZERO) invoiceDate.value else JSONObject.NULL)
            .put("paymentReference", reference.value.trim()))
        // done runs only after the API call completes without an exception.
        done()
    } catch (e: Exception) { error.value = e.message } finally { busy.value = false } }

}
