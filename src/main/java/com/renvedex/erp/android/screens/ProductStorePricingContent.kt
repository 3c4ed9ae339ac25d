/*
 * Shows an error notice and, when maySave is true, a button that saves one SKU's pricing for the
 * selected store with a PUT request. The enabled flag, maximum, tiers and selected store are
 * caller-owned Compose state, read only when the launched coroutine runs. A click sets busy and
 * clears error. Any failure other than cancellation sets error, and finally always clears busy.
 * saved runs only after the request returns.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ProductStorePricingContent(
    private val maySave: Boolean,
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val sku: JSONObject,
    private val saved: () -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val tiers: SnapshotStateList<Pair<String, String>>,
    private val enabled: MutableState<Boolean>,
    private val maximum: MutableState<String>,
    private val selected: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            ErrorNotice(error.value)
            // Without maySave no button is drawn. With it, the button stays disabled while busy or
            // while selected is blank, because selected.value forms the last path segment.
            if (maySave) ErpButton(onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    try {
                        // tiers.toList() copies the state list into a plain list, so the body is
                        // built from a snapshot of the tiers.
                        val body = storePriceBody(enabled.value, maximum.value, tiers.toList())
                        // The path takes the SKU id and the selected store id, each passed through
                        // encode. The response of vm.api is not used.
                        vm.api(
                            "/api/v1/inventory/store-sku-pricing/${encode(sku.getString("id"))}/stores/${encode(selected.value)}",
                            "PUT",
                            body
                        )
                        // This is reached only when building the body and the PUT both finish
                        // without throwing.
                        saved()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = e.message
                    } finally {
                        busy.value = false
                    }
                }
            }, enabled = !busy.value && selected.value.isNotBlank()) { storePricingLabel() }
        }
    }
}

@Composable
private fun storePricingLabel() = Text("Save store pricing")
