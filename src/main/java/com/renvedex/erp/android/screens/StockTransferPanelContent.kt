/*
 * Builds the stock transfer form inside a column by reading the screen's shared state holders and
 * wiring form callbacks back to them. Reading each `.value` during composition subscribes this
 * content to that state, so edits recompose the form. The create action is a cached
 * `CreateDraftRef` handed to `StockTransferForm` as a function reference. All holders are shared
 * with the status item and the draft call, so they must be the same instances across those
 * objects.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class StockTransferPanelContent(
    private val editable: Boolean,
    private val vm: ErpViewModel,
    private val journal: CheckoutJournal,
    private val scope: CoroutineScope,
    private val optionsError: MutableState<String?>,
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
    @Composable
    operator fun ColumnScope.invoke() {
        ErrorNotice(optionsError.value)
        val currentOptions = options.value
        val currentDestination = destination.value
        // With no keys, `remember` keeps this setter for the life of the composition. It writes
        // through the holder captured on first composition.
        val onDestinationChange = remember {
            { it: String -> destination.value = it }
        }
        val selectedItems = selected.value
        val onSelectedChange = remember {
            { it: List<TransferSelection> -> selected.value = it }
        }
        val currentNotes = notes.value
        val onNotesChange = remember {
            { it: String -> notes.value = it }
        }
        val isEditable = editable
        // Keyed only on the four plain inputs, so a new `CreateDraftRef` is built only when one of
        // them changes. The state holders need no key because the instance reads their values at
        // call time.
        val onCreate =
            remember(editable, vm, journal, scope) {
                CreateDraftRef(editable, vm, journal, scope, options, destination, selected, notes, error, unresolved, busy, notice, refresh)
            }
        // `onCreate::invoke` is a bound reference, so the form receives a `() -> Unit` that runs
        // createDraft with whatever options and destination are current when it fires.
        StockTransferForm(
            currentOptions,
            currentDestination,
            onDestinationChange,
            selectedItems,
            onSelectedChange,
            currentNotes,
            onNotesChange,
            isEditable,
            onCreate::invoke
        )
    }
}
