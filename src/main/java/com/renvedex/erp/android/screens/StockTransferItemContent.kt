package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

// Lazy list item content: renders the transfer at the given index inside a panel.
private class StockTransferItemContent(
    private val items: List<*>,
    private val permissions: Set<*>,
    private val storeCodeDelegate: MutableState<Any?>,
    private val reasonDelegate: MutableState<Any?>,
    private val decisionErrorDelegate: MutableState<Any?>,
    private val decisionDelegate: MutableState<Any?>,
    private val loadedDelegate: MutableState<Any?>,
    private val busyDelegate: MutableState<Any?>,
    private val loadingDelegate: MutableState<Any?>,
) {
    /**
     * Receives the lazy-list item index; the scope argument is accepted but not used in the body.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every element of items must be a JSONObject; any other type, or an index outside the
        // list, throws here during composition.
        val item = items[index] as JSONObject
        Panel {
            // The same shared state holders go to every item, so a reason, decision or busy flag
            // set from one panel is seen by all.
            StockTransferPanelContent(
                item = item,
                permissions = permissions,
                storeCodeDelegate = storeCodeDelegate,
                reasonDelegate = reasonDelegate,
                decisionErrorDelegate = decisionErrorDelegate,
                decisionDelegate = decisionDelegate,
                loadedDelegate = loadedDelegate,
                busyDelegate = busyDelegate,
                loadingDelegate = loadingDelegate,
            )
        }
    }
}
