/*
 * Renders a Deactivate text button as a composable function object built from one mapping row and
 * shared states. A click clears the deactivate state and starts a DELETE on that row's mapping
 * path through the scope's mutate helper, which is also given the view model, the changed callback
 * and the error state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DeactivateMappingButton(
    private val coroutine: CoroutineScope,
    private val vm: ErpViewModel,
    private val changed: () -> Unit,
    private val row: JSONObject,
    private val deactivate: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The deactivate state is cleared before the request starts, whatever its outcome.
        // getString throws if the row has no "id".
        TextButton(onClick = {
            deactivate.value = false
            coroutine.mutate(
                vm = vm,
                changed = changed,
                error = error,
                path = "/api/v1/barcodes/mappings/${row.getString("id").encode()}",
                method = "DELETE",
            )
        }) { Text("Deactivate") }
    }
}
