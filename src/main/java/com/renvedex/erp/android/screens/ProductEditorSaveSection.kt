/*
 * Renders the product editor's save area: an error notice and, for users who can edit, a save
 * button that launches the save on the given coroutine scope. The section holds the editor's state
 * holders rather than their values. The extension below forwards those holders to the save
 * routine, so the routine works on the live editor state. The button marks busy and clears the old
 * error before launching.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal data class ProductEditorSaveSection(
    val canEdit: Boolean,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val refsBusy: MutableState<Boolean>,
    val refsError: MutableState<String?>,
    val suppliers: SnapshotStateList<String>,
    val baseSku: SnapshotStateMap<String, String>,
    val uploads: SnapshotStateList<Uri>,
    val name: MutableState<String>,
    val brand: MutableState<String>,
    val manufacturer: MutableState<String>,
    val description: MutableState<String>,
    val category: MutableState<String>,
    val product: MutableState<JSONObject?>,
    val batch: MutableState<Boolean>,
    val expiry: MutableState<Boolean>,
    val imageRefresh: MutableIntState,
    val scope: CoroutineScope,
    val context: Context,
    val vm: ErpViewModel,
    val initial: JSONObject?,
    val saved: (JSONObject, Boolean, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column {
            ErrorNotice(error.value)
            if (canEdit) {
                // Setting busy before the launch disables the button at once, so a second tap
                // cannot start another save. The button also stays disabled while references are
                // loading or after they failed to load.
                ErpButton(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { saveProduct() }
                    },
                    enabled = !busy.value && !refsBusy.value && refsError.value == null,
                ) {
                    Text("Save product")
                }
            }

        }

    }

}

// Runs the save with the editor's current state.
private suspend fun ProductEditorSaveSection.saveProduct() {
    // Passes the state holders, not their values, so the save sees the current input and can
    // update error, busy and the refresh counter.
    saveProduct(
        suppliers = suppliers,
        baseSku = baseSku,
        uploads = uploads,
        vm = vm,
        saved = saved,
        initial = initial,
        name = name,
        brand = brand,
        manufacturer = manufacturer,
        description = description,
        category = category,
        product = product,
        batch = batch,
        expiry = expiry,
        context = context,
        error = error,
        imageRefresh = imageRefresh,
        busy = busy
    )

}
