package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Composable body for the SKU dialog. All form state is passed in from outside, so it survives
 * recomposition and is shared with the caller.
 */
private class ProductSkuDialogContent(
    private val scope: CoroutineScope,
    private val productId: String,
    private val sku: JSONObject?,
    private val saved: (JSONObject) -> Unit,
    private val vm: ErpViewModel,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val values: SnapshotStateMap<String, String>,
    private val batch: MutableState<Boolean>,
    private val expiry: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            ErrorNotice(error.value)
            // Busy is set and the old error cleared before the coroutine starts. The button is
            // disabled at once, so a quick second tap cannot start a second save.
            ErpButton(onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    // Saving runs in the scope passed in, so it is bound to that scope's lifetime
                    // rather than to this composition.
                    saveSku(
                        values,
                        productId,
                        sku,
                        saved,
                        vm,
                        batch,
                        expiry,
                        error,
                        busy
                    )
                }
            }, enabled = !busy.value) { saveSkuLabel() }
        }
    }
}
