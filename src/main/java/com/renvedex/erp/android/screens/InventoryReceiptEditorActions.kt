/*
 * Renders the receipt editor's bottom action area: an error notice, a progress bar while busy, and
 * then either a retry pane or the save-and-post buttons. All state is held by the caller and
 * passed in as MutableState holders. The same holders go on to post and closeSafely, so those
 * calls and this UI read and write one shared set of busy, error, draft and pending flags. When
 * pendingPostState is non-null, the normal buttons give way to retry and close. The Post button
 * never posts directly. It only validates the payload and raises confirmPostState.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Primary

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * This composable writes only errorState, confirmPostState and lineIndexState itself. The other
 * holders are passed through unchanged to post and closeSafely.
 */
@Composable
internal fun InventoryReceiptEditorActions(
    scope: CoroutineScope,
    vm: ErpViewModel,
    journal: CheckoutJournal,
    done: (JSONObject) -> Unit,
    close: () -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    pendingPostState: MutableState<JSONObject?>,
    id: String,
    payloadState: MutableState<String>,
    lastSavedState: MutableState<String>,
    pendingSaveState: MutableState<JSONObject?>,
    lineIndexState: MutableIntState,
    revisionState: MutableLongState,
    savedDraftState: MutableState<JSONObject>,
    statusState: MutableState<String>,
    editable: Boolean,
    readyState: MutableState<Boolean>,
    confirmPostState: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth()) {
        ErrorNotice(errorState.value)
        // The same busy flag disables Retry, Close and Save and close below, so those can't be
        // tapped while work runs. Post receipt is gated by editable instead.
        if (busyState.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // A non-null pending post switches to retry mode, where only Retry and Close are offered
        // and the validate-then-confirm path is not reachable.
        if (pendingPostState.value != null) {
            Primary("Retry same receipt", !busyState.value, {
                // Retry calls post directly with every holder, skipping receiptBody validation and
                // confirmPostState.
                post(scope, busyState, errorState, id, journal, vm, done, pendingPostState, payloadState, lastSavedState, pendingSaveState, lineIndexState, revisionState, savedDraftState, statusState)
            })
            TextButton({
                close.invoke()
            }, enabled = !busyState.value) {
                Text("Close")
            }
        } else {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedButton(
                    {
                        // The close callback goes to closeSafely along with the draft and pending
                        // holders; this lambda never calls close itself.
                        closeSafely(close, pendingPostState, readyState, scope, busyState, errorState, payloadState, lastSavedState, pendingSaveState, vm, id, lineIndexState, revisionState, savedDraftState, statusState)
                    },
                    Modifier.weight(1.0f).height(52.dp),
                    enabled = !busyState.value,
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    Text("Save and close")
                }
                ErpButton(
                    {
                        // The result of receiptBody is discarded, so it serves only as a check: a
                        // malformed payload makes the JSONObject constructor throw, and any
                        // exception from receiptBody lands in the same catch.
                        try {
                            receiptBody(JSONObject(payloadState.value), id)
                            errorState.value = null
                            // On success the stale error is cleared before confirmPostState is
                            // raised, so the confirmation never appears beside an old message.
                            confirmPostState.value = true
                        } catch (e: Exception) {
                            errorState.value = e.message
                            // Jump to the receipt line named in the validation error.
                            Regex("Receipt line (\\d+):").find(e.message ?: "")
                                ?.groupValues?.get(1)?.toIntOrNull()
                                ?.let { lineIndexState.intValue = it - 1 }
                        }
                    },
                    Modifier.weight(1.0f).height(52.dp),
                    editable,
                ) {
                    Text("Post receipt")
                }
            }
        }
    }
}
