/*
 * Draws the action area of a lazy list item: an optional resolve action shown only while a pending
 * id exists, a receive action, and a text button for saved drafts. The five MutableState holders
 * come from the caller and are only read or written through helper functions. Clicks write the
 * draft id, editor flag or drafts flag, which the owner of those states observes. Click lambdas
 * are stored in the composer so each recomposition reuses the same instance, and only the resolve
 * lambda is rebuilt, when the pending id changes.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvedex.erp.designsystem.Primary
import org.json.JSONObject

internal class PendingReceiptActions(private val pendingId: MutableState<String?>, private val draftId: MutableState<String?>, private val editor: MutableState<Boolean>, private val showDrafts: MutableState<Boolean>, private val drafts: MutableState<List<JSONObject>>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip recomposition when the inputs are unchanged and the composer allows it
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(244672351, changed, -1, "com.renvedex.erp.android.screens.InventoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (InventoryScreen.kt:100)")
            }
            // Read once and captured by the resolve lambda; when it is null, the whole resolve
            // block and its remembered lambda are left out.
            val pending = readPendingId(pendingId)
            composer.startReplaceGroup(-336566878)
            if (pending != null) {
                composer.startReplaceGroup(1845175748)
                // Keying on the id rebuilds the lambda when it changes, so after switching from
                // "A" to "B" a click writes "B" rather than a stale "A".
                val pendingChanged = composer.changed(pending)
                var resolveClick = composer.rememberedValue()
                if (pendingChanged || resolveClick === Composer.Companion.Empty) {
                    val newResolveClick = { writeDraftId(draftId, pending); writeEditor(editor, true) }
                    composer.updateRememberedValue(newResolveClick)
                    resolveClick = newResolveClick
                }
                val onClick = (resolveClick as () -> Unit)
                composer.endReplaceGroup()
                val resolve: @Composable () -> Unit = { Primary("Resolve pending stock receipt", true, onClick) }
                (resolve as (Composer, Int) -> Unit)(composer, 0)
            }
            composer.endReplaceGroup()
            // Read again because the boolean passed to Primary is true only when no pending id
            // exists, so receiving is off while a receipt is pending.
            val receiveEnabled = readPendingId(pendingId) == null
            composer.startReplaceGroup(-336562041)
            var receiveClick = composer.rememberedValue()
            // With no key, this lambda is built once and kept, because it captures only the state
            // holders and no values read during composition.
            if (receiveClick === Composer.Companion.Empty) {
                // Writes null as the draft id, unlike resolve, which writes the pending id, then
                // sets the editor flag to true.
                val newReceiveClick = { writeDraftId(draftId, null); writeEditor(editor, true) }
                composer.updateRememberedValue(newReceiveClick)
                receiveClick = newReceiveClick
            }
            val onReceiveClick = (receiveClick as () -> Unit)
            composer.endReplaceGroup()
            val receive: @Composable () -> Unit = { Primary("Receive stock", receiveEnabled, onReceiveClick) }
            (receive as (Composer, Int) -> Unit)(composer, 0)
            composer.startReplaceGroup(-336560101)
            var draftsClick = composer.rememberedValue()
            if (draftsClick === Composer.Companion.Empty) {
                val newDraftsClick = { writeShowDrafts(showDrafts, true) }
                composer.updateRememberedValue(newDraftsClick)
                draftsClick = newDraftsClick
            }
            val onDraftsClick = (draftsClick as () -> Unit)
            composer.endReplaceGroup()
            // The button label is produced by SavedDraftsLabel from the drafts state.
            val draftsButton: @Composable () -> Unit = { TextButton(onDraftsClick) { SavedDraftsLabel(drafts) } }
            (draftsButton as (Composer, Int) -> Unit)(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        } else {
            // Skipping leaves the previously emitted buttons in place.
            composer.skipToGroupEnd()
            return
        }
    }
}
