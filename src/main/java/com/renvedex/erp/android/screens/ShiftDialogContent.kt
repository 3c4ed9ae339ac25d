/*
 * Wraps the shift dialog in an ivory Surface with 12dp of outer padding, which fills narrow
 * screens and stops growing at 560dp. All twenty constructor values, plain inputs and shared state
 * holders alike, are forwarded unchanged and in the same order to ShiftDialogPanel, which supplies
 * the surface content.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.retailIvory
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.math.BigDecimal

/**
 * Holds no state of its own, because each MutableState belongs to the caller, so changes made
 * further down reach whoever owns them.
 */
internal class ShiftDialogContent(
    private val close: () -> Unit,
    private val sending: MutableState<Boolean>,
    private val amount: BigDecimal,
    private val bootstrap: JSONObject,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val context: MutableState<JSONObject?>,
    private val retry: MutableIntState,
    private val cash: MutableState<String>,
    private val counted: MutableState<Boolean>,
    private val day: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val member: MutableState<JSONObject?>,
    private val remarks: MutableState<String>,
    private val vm: ErpViewModel,
    private val valid: Boolean,
    private val scope: CoroutineScope,
    private val session: String,
    private val done: () -> Unit,
    private val dutyPrompt: MutableState<Boolean>
): @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Padding comes before widthIn, so the 12dp margin sits outside the 560dp cap, and the
        // outer footprint can reach 584dp while the surface stays at most 560dp.
        Surface(
            modifier = Modifier.padding(12.dp).widthIn(max = 560.dp).fillMaxWidth(),
            color = retailIvory
        , content = ShiftDialogPanel(close, sending, amount, bootstrap, error, loading, context, retry, cash, counted, day, search, member, remarks, vm, valid, scope, session, done, dutyPrompt))
    }
}
