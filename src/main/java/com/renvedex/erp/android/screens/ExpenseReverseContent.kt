/*
 * Composes the footer of the expense reversal flow: a cancel control and a reverse button, centred
 * and 8 dp apart, both disabled while busy is true. Tapping reverse launches a coroutine in the
 * given scope, which builds an ExpenseReverseSubmit from the view model, row, done callback and
 * the shared reason, busy and error states, then invokes it.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.R
import com.renvedex.erp.designsystem.ErpButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The class is a composable function object, so calling an instance composes the row. It keeps no
 * state of its own.
 */
internal class ExpenseReverseContent(
    private val close: () -> Unit,
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val row: JSONObject,
    private val done: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val reason: MutableState<String>,
    private val error: MutableState<String?>,
) :
    @Composable
    ()
    -> Unit {
    @Composable
    override fun invoke() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            BarcodeFooterCancel(close, !busy.value)
            Spacer(Modifier.width(8.dp))
            ErpButton({
                scope.launch {
                    // The MutableState holders are passed instead of their values, so the submit
                    // can read the reason and update busy and error while it runs.
                    ExpenseReverseSubmit(
                        vm,
                        row,
                        done,
                        reason,
                        busy,
                        error
                    )()
                }
            }, enabled = !busy.value) { Text(stringResource(R.string.reverse)) }
        }
    }
}
