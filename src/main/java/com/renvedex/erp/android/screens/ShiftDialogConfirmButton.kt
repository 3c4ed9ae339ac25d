/*
 * Renders the shift dialog's Confirm button, which hands the dialog's inputs and state holders to
 * submitShift when clicked. Plain values are fixed when the button is constructed. The
 * MutableState holders are passed as objects, so the call works on whatever they contain at click
 * time.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.math.BigDecimal

internal class ShiftDialogConfirmButton(
    private val valid: Boolean,
    private val scope: CoroutineScope,
    private val amount: BigDecimal,
    private val vm: ErpViewModel,
    private val session: String,
    private val done: () -> Unit,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val dutyPrompt: MutableState<Boolean>,
    private val day: MutableState<Boolean>,
    private val remarks: MutableState<String>,
    private val member: MutableState<JSONObject?>
): @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Remembered against the plain values only, so a new click lambda is built just when
        // valid, scope, amount, vm, session or done change.
        val onConfirm = remember(
            valid,
            scope,
            amount,
            vm,
            session,
            done
        ) {
            {
                submitShift(
                    valid,
                    scope,
                    amount,
                    vm,
                    session,
                    done,
                    sending,
                    error,
                    dutyPrompt,
                    day,
                    remarks,
                    member,
                    true
                )
            }
        }
        // enabled follows valid, so onConfirm cannot fire from this button while the input is
        // invalid.
        ErpButton(
            onClick = onConfirm,
            enabled = valid,
            content = { Text("Confirm") }
        )
    }
}
