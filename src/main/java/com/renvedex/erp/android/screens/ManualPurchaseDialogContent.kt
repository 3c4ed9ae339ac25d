/*
 * Supplies the body of the manual purchase dialog. It reads the busy flag, builds or reuses a
 * remembered save action, and renders LedgerFooter with the close callback, that flag, the label
 * "Save purchase" and the save action. The save action launches a coroutine in the given scope.
 * That coroutine builds a ManualPurchaseSubmit from the view model, the completion callback and
 * the form and status states, then calls submit. The states are captured as state objects, so a
 * remembered action still refers to the same states after later runs.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvedex.erp.android.ErpViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ManualPurchaseDialogContent(
    private val close: () -> Unit,
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val done: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val grn: MutableState<String>,
    private val invoice: MutableState<String>,
    private val taxable: MutableState<String>,
    private val gst: MutableState<String>,
    private val gross: MutableState<String>,
    private val paid: MutableState<String>,
    private val invoiceDate: MutableState<String>,
    private val dueDate: MutableState<String>,
    private val mode: MutableState<String>,
    private val reference: MutableState<String>,
    private val error: MutableState<String?>,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        // The body runs unless the low two bits of changed are exactly 0x2 and the composer is
        // skipping; changed 0x2 on a skipping composer goes straight to skipToGroupEnd.
        if ((changed and 0x3) != 0x2 || !composer!!.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1047055225,
                    changed,
                    -1,
                    "com.renvedex.erp.android.screens.ManualPurchaseDialog.<anonymous> (PurchaseLedgerScreen.kt:94)",
                )
            }
            // The busy flag is read once per run and handed to the footer as a plain Boolean, not
            // as the state.
            val busyValue = busy.value
            val nonNullComposer = composer!!
            nonNullComposer.startReplaceGroup(-600226695)
            // Using or rather than || makes all three checks run every time, even after one of
            // them returns true.
            val dependenciesChanged =
                nonNullComposer.changedInstance(scope) or
                    nonNullComposer.changedInstance(vm) or
                    nonNullComposer.changed(done)
            // The save action is remembered until the scope, view model or completion callback changes.
            var saveAction = nonNullComposer.rememberedValue()
            // Composer.Companion.Empty marks a slot that has nothing stored yet, so the first run
            // always builds the action.
            if (dependenciesChanged || saveAction === Composer.Companion.Empty) {
                val save: () -> Unit = {
                    scope.launch {
                        // A new submit object is built for each launch from the values captured
                        // when this action was remembered.
                        ManualPurchaseSubmit(vm, done, grn, invoice, taxable, gst, gross, paid, busy, invoiceDate, dueDate, mode, reference, error).submit()
                    }
                }
                // Stored through composer rather than nonNullComposer; both are the same non-null
                // instance.
                composer.updateRememberedValue(save)
                saveAction = save
            }
            nonNullComposer.endReplaceGroup()
            // The cast holds because, within this group, the slot only receives the save lambda
            // built above.
            val onSave = saveAction as () -> Unit
            val footer: @Composable () -> Unit = { LedgerFooter(close, busyValue, "Save purchase", onSave) }
            (footer as (Composer, Int) -> Unit)(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
