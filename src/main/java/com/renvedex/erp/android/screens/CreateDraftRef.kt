/*
 * Adapts the draft-creation call into a no-argument callable so a form can trigger it without
 * knowing the screen state it needs. The instance holds the screen's state holders and reads the
 * current options and destination each time it is invoked, not when it is built.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CreateDraftRef(
    private val editable: Boolean,
    private val vm: ErpViewModel,
    private val journal: CheckoutJournal,
    private val scope: CoroutineScope,
    private val options: MutableState<JSONObject?>,
    private val destination: MutableState<String>,
    private val selected: MutableState<List<TransferSelection>>,
    private val notes: MutableState<String>,
    private val error: MutableState<String?>,
    private val unresolved: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val refresh: MutableIntState
) {
    /**
     * Options and destination are passed as plain values read at this moment, so the cached
     * instance still sends current input. The other holders are passed whole so createDraft can
     * read or write them.
     */
    operator fun invoke() {
        createDraft(
            editable,
            vm,
            journal,
            scope,
            options.value,
            destination.value,
            selected,
            notes,
            error,
            unresolved,
            busy,
            notice,
            refresh
        )
    }
}
