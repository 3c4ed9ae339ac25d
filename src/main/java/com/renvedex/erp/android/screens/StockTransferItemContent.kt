/*
 * Renders one row of a lazy list of stock transfers by taking the list element at the given index
 * as a JSONObject and drawing StockTransferDetailColumn for it inside a Panel. Every row gets the
 * same permission set and the same MutableState holders, so the store code, reason, decision,
 * error, loaded, busy and loading values are shared across all rows.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

// Lazy list item content: renders the transfer at the given index inside a panel.
internal class StockTransferItemContent(
    private val items: List<*>,
    private val permissions: Set<String>,
    private val storeCodeState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val decisionErrorState: MutableState<String?>,
    private val decisionState: MutableState<Pair<JSONObject, String>?>,
    private val loadedState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within the list's bounds, and a non-JSONObject element throws
        // ClassCastException here.
        val item = items[index] as JSONObject
        Panel {
            // The column is built fresh on each composition and invoked with the Panel lambda's
            // receiver as this.
            StockTransferDetailColumn(
                row = item,
                permissions = permissions,
                storeCodeState = storeCodeState,
                reasonState = reasonState,
                decisionErrorState = decisionErrorState,
                decisionState = decisionState,
                loadedState = loadedState,
                busyState = busyState,
                loadingState = loadingState,
            ).invoke(this)
        }
    }
}
