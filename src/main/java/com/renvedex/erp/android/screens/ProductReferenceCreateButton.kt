/*
 * Shows a Save button that sets busy and launches productReferenceCreateRequest in the given
 * scope. The button shares busy, name and error with the screen and that request, and the request
 * clears busy when it finishes.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ProductReferenceCreateButton(
    private val scope: CoroutineScope,
    private val done: (JSONObject) -> Unit,
    private val vm: ErpViewModel,
    private val type: String,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>
) {

    @Composable
    operator fun invoke() {
        ErpButton(
            onClick = {
                busy.value = true
                scope.launch { productReferenceCreateRequest(done, vm, type, name, error, busy) }
            },
            enabled = !busy.value && name.value.isNotBlank(),
        ) { Text("Save") }
    }
}
