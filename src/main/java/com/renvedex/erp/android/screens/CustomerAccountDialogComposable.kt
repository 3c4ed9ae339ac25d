/*
 * Renders the customer account dialog's "Save receipt" button and turns a tap into a saved and
 * posted receipt request. The composer invokes CustomerAccountDialogComposable with the dialog's
 * state holders. It shows the button only while there are transactions and no request is pending,
 * and it remembers one click handler per set of inputs. A tap runs onButtonClick, which launches a
 * coroutine that builds the receipt body from the form fields, stores it in the journal, marks it
 * pending and hands off to postFrozen.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds every value the button content needs. The form fields and result holders pass straight
 * through to onButtonClick, while canEdit, valid, customer and the invoice fields also decide
 * whether the button is enabled.
 */
internal class CustomerAccountDialogComposable(
  private val transactions: List<Triple<String, String, String>>,
  private val canEdit: Boolean,
  private val scope: CoroutineScope,
  private val journal: CheckoutJournal,
  private val pendingDelegate: MutableState<String>,
  private val vm: ErpViewModel,
  private val id: String,
  private val ledgerPath: String,
  private val valid: Result<Triple<String, String, JSONObject>>,
  private val customer: JSONObject,
  private val typeDelegate: MutableState<String>,
  private val amountDelegate: MutableState<String>,
  private val paymentDelegate: MutableState<String>,
  private val invoiceDelegate: MutableState<JSONObject?>,
  private val referenceDelegate: MutableState<String>,
  private val reasonDelegate: MutableState<String>,
  private val dueDelegate: MutableState<String>,
  private val correctionDelegate: MutableState<String>,
  private val busyDelegate: MutableState<Boolean>,
  private val errorDelegate: MutableState<String?>,
  private val receiptDelegate: MutableState<JSONObject?>,
  private val receiptTitleDelegate: MutableState<String>,
  private val invoiceQueryDelegate: MutableState<String>,
  private val noticeDelegate: MutableState<String?>,
  private val pageDelegate: MutableIntState,
  private val appliedDelegate: MutableState<String>,
  private val ledgerBusyDelegate: MutableState<Boolean>,
  private val ledgerErrorDelegate: MutableState<String?>,
  private val ledgerDelegate: MutableState<JSONObject?>,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The low two bits of changed equal to 2 mean no inputs changed, so the group can be skipped when
    // the composer allows it.
    if ((changed and 0x3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
        return
    }
    // The early return above comes before this, so a skipped call opens no trace event and needs
    // no matching end.
    if (isTraceInProgress()) {
        traceEventStart(
            -853543467,
            changed,
            -1,
            "com.renvedex.erp.android.screens.CustomerAccountDialog.<anonymous> (CustomerAccountDialog.kt:81)",
        )
    }
    // An empty pending string means no request is in flight. Once onButtonClick writes one, this
    // branch stops running and the button disappears, which keeps a second tap from sending the
    // same receipt again. With no transactions the button is never shown.
    if (!transactions.isEmpty() && readPending(pendingDelegate).isEmpty()) {
        // The replace group brackets the remembered handler, so its slot is added or dropped as a
        // unit when the condition above flips.
        composer.startReplaceGroup(-946055243)
        // Every changed check is made up front rather than inside the || chain, because each call
        // also records the new input in the composer. Short-circuiting would leave later inputs
        // unrecorded and misalign the slots on the next pass.
        val canEditChanged = composer.changed(canEdit)
        val scopeChanged = composer.changedInstance(scope)
        val journalChanged = composer.changedInstance(journal)
        val pendingChanged = composer.changed(pendingDelegate)
        val vmChanged = composer.changedInstance(vm)
        val idChanged = composer.changed(id)
        val ledgerPathChanged = composer.changed(ledgerPath)
        val value = composer.rememberedValue()
        // Reuse the remembered click handler until one of its inputs changes.
        val onClick = if (canEditChanged || scopeChanged || journalChanged || pendingChanged || vmChanged ||
            idChanged || ledgerPathChanged || value === Composer.Companion.Empty) {
            val click = {
                onButtonClick(
                canEdit, scope, journal, typeDelegate, amountDelegate, paymentDelegate,
                invoiceDelegate, referenceDelegate, reasonDelegate, dueDelegate, correctionDelegate,
                pendingDelegate, vm, id, busyDelegate, errorDelegate, receiptDelegate,
                receiptTitleDelegate, invoiceQueryDelegate, noticeDelegate, ledgerPath,
                pageDelegate, appliedDelegate, ledgerBusyDelegate, ledgerErrorDelegate,
                ledgerDelegate,
            )
            }
            composer.updateRememberedValue(click)
            click
        } else {
            @Suppress("UNCHECKED_CAST")
            value as () -> Unit
        }
        composer.endReplaceGroup()
        // Enabled needs edit rights, a successful valid result and an active customer, plus either
        // a blank invoice search or a chosen invoice. For example, with the query "INV-7" typed
        // and no invoice picked, the last part is false, so the button stays disabled.
        val button: @Composable () -> Unit = {
            ErpButton(
                onClick = onClick,
                enabled = canEdit && valid.isSuccess && (customer.optBoolean("active") && (readInvoiceQuery(invoiceQueryDelegate).isBlank() || (readInvoice(invoiceDelegate) != null))),
            ) { Text("Save receipt") }
        }
        @Suppress("UNCHECKED_CAST")
        (button as Any as Function2<Composer, Int, Unit>).invoke(composer, 0)
    }
    if (isTraceInProgress()) {
        traceEventEnd()
    }
  }

  private companion object {
    /**
     * Returns at once without edit rights, so nothing is launched for a read-only user even if a
     * handler is still attached. Otherwise all the work happens in a coroutine on scope, and the
     * call returns before anything is saved.
     */
    private fun onButtonClick(
        canEdit: Boolean,
        scope: CoroutineScope,
        journal: CheckoutJournal,
        typeDelegate: MutableState<String>,
        amountDelegate: MutableState<String>,
        paymentDelegate: MutableState<String>,
        invoiceDelegate: MutableState<JSONObject?>,
        referenceDelegate: MutableState<String>,
        reasonDelegate: MutableState<String>,
        dueDelegate: MutableState<String>,
        correctionDelegate: MutableState<String>,
        pendingDelegate: MutableState<String>,
        vm: ErpViewModel,
        id: String,
        busyDelegate: MutableState<Boolean>,
        errorDelegate: MutableState<String?>,
        receiptDelegate: MutableState<JSONObject?>,
        receiptTitleDelegate: MutableState<String>,
        invoiceQueryDelegate: MutableState<String>,
        noticeDelegate: MutableState<String?>,
        ledgerPath: String,
        pageDelegate: MutableIntState,
        appliedDelegate: MutableState<String>,
        ledgerBusyDelegate: MutableState<Boolean>,
        ledgerErrorDelegate: MutableState<String?>,
        ledgerDelegate: MutableState<JSONObject?>,
    ) {
        if (!canEdit) {
            return
        }
        scope.launch {
            try {
                // A new random id is made on each tap, so two taps give two distinct requests.
                val requestId = UUID.randomUUID().toString()
                val type = readType(typeDelegate)
                val amount = readAmount(amountDelegate)
                val payment = readPayment(paymentDelegate)
                val forwardedInvoice = readInvoice(invoiceDelegate)
                // Without a chosen invoice, the body gets an empty invoice id.
                val body = customerReceiptBody(
                    requestId,
                    type,
                    amount,
                    payment,
                    forwardedInvoice?.customerText("invoiceId") ?: "",
                    readReference(referenceDelegate),
                    readReason(reasonDelegate),
                    readDue(dueDelegate),
                    readCorrection(correctionDelegate),
                )
                // The pending entry wraps the type and the finished body in one JSON string. This
                // same string goes to both the journal and the pending state.
                val pendingRequest = JSONObject()
                    .put("type", readType(typeDelegate))
                    .put("body", body)
                    .toString()
                // Persist the request in the journal before posting it.
                journal.save(pendingRequest)
                // Setting pending hides the button on the next recomposition. If save throws
                // first, pending stays empty and the button remains.
                writePending(pendingDelegate, pendingRequest)
                postFrozen(vm, id, journal, busyDelegate, errorDelegate, pendingDelegate, receiptDelegate, receiptTitleDelegate, amountDelegate, reasonDelegate, referenceDelegate, invoiceDelegate, invoiceQueryDelegate, noticeDelegate, ledgerPath, pageDelegate, appliedDelegate, ledgerBusyDelegate, ledgerErrorDelegate, ledgerDelegate)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // up as a form error.
                throw error
            } catch (error: Exception) {
                // Any other failure, from building the body through postFrozen, lands in the error
                // state, and an exception without a message stores null.
                writeError(errorDelegate, error.message)
            }
        }
    }
  }
}

// Readers and writers of the dialog's state holders, as the content lambda above calls them.
private fun readPending(state: MutableState<String>): String = state.value
private fun readInvoiceQuery(state: MutableState<String>): String = state.value
private fun readInvoice(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readType(state: MutableState<String>): String = state.value
private fun readAmount(state: MutableState<String>): String = state.value
private fun readPayment(state: MutableState<String>): String = state.value
private fun readReference(state: MutableState<String>): String = state.value
private fun readReason(state: MutableState<String>): String = state.value
private fun readDue(state: MutableState<String>): String = state.value
private fun readCorrection(state: MutableState<String>): String = state.value
private fun writePending(state: MutableState<String>, value: String) { state.value = value }
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }
