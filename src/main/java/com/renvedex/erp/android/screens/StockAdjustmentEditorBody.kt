/*
 * Renders the action footer of a stock adjustment editor: an error notice, a progress bar while
 * busy, and a row with close and submit buttons. All data comes in as Compose state objects owned
 * by the caller, and reading their values here makes the footer recompose when they change. The
 * submit button passes every form field, the request id, the journal, the scope and the view model
 * to submit. pendingState only changes the button labels.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds no state of its own; every field refers to state or callbacks passed in by the caller.
 */
internal class StockAdjustmentEditorBody(
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val requestId: String,
    private val journal: CheckoutJournal,
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val onDone: (JSONObject) -> Unit,
    private val pendingState: MutableState<JSONObject?>,
    private val batchState: MutableState<JSONObject?>,
    private val typeState: MutableState<String>,
    private val quantityState: MutableState<String>,
    private val expiryState: MutableState<String>,
    private val treatmentState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val readyState: State<Boolean>
) {
    @Composable
    operator fun invoke() = Column(modifier = Modifier.fillMaxWidth()) {
        ErrorNotice(errorState.value)
        // The bar has no progress value, so it is indeterminate, and it shows only while busyState
        // is true.
        if (busyState.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Closing is disabled while busyState is true, so onClose cannot run during a request.
            TextButton(onClick = onClose, enabled = !busyState.value) {
                // The label depends only on whether pendingState is non-null; onClose is called
                // the same way in both cases.
                Text(if (pendingState.value != null) "Keep pending & close" else "Cancel")
            }
            // Submitting needs a ready form, no request in flight and the create permission.
            ErpButton(onClick = { submit(requestId, journal, scope, errorState, pendingState, batchState, typeState, quantityState, expiryState, treatmentState, reasonState, busyState, vm, onDone) }, enabled = readyState.value && !busyState.value && vm.identity?.permissions?.contains("STOCK_ADJUSTMENT_CREATE") == true) {
                // requestId is fixed for this instance, so the first submit and every retry pass
                // the same id.
                Text(if (pendingState.value != null) "Retry same request" else "Submit request")
            }
        }
    }
}
