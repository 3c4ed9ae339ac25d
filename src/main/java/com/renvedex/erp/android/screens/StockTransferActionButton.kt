/*
 * Renders the confirm button for one pending stock-transfer decision. The class holds the screen's
 * shared state holders so that a click can pass all of them, along with the row and action, to
 * act. The button is disabled while busyState is true. Its label shows "Working…" during that
 * time, so a second confirm cannot start before the first clears the flag.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class StockTransferActionButton(
    private val permissions: Set<String>,
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val row: JSONObject,
    private val action: String,
    private val busyState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val loadedState: MutableState<Boolean>,
    private val storeCodeState: MutableState<String>,
    private val decisionErrorState: MutableState<String?>,
    private val reasonState: MutableState<String>,
    private val noticeState: MutableState<String?>,
    private val decisionState: MutableState<Pair<JSONObject, String>?>,
    private val refreshState: MutableIntState,
) {
    /**
     * For action "reject" with a reason of "   ", isNotBlank is false and the button stays
     * disabled. For any other action, only busyState decides.
     */
    @Composable
    fun invoke() {
        // The click lambda is remembered with these five values as keys, so it is rebuilt only
        // when one of them changes. The state holders are not keys.
        val onClick = remember(permissions, scope, vm, row, action) {
                {
                    act(
                        permissions, scope, busyState, loadingState, loadedState, storeCodeState,
                        decisionErrorState, reasonState, vm, noticeState, decisionState, refreshState,
                        row, action
                    )
                }
        }
        // A rejection needs a reason before it can be confirmed
        ErpButton(
            onClick = onClick,
            enabled = !busyState.value && (this.action != "reject" || reasonState.value.isNotBlank())
        ) { Text(if (busyState.value) "Working…" else "Confirm $action") }
    }
}
