/*
 * Lazy-list item that draws an audit's detail inside a design-system Panel. It passes every
 * constructor argument unchanged to StockAuditDetailPanelContent and renders that content within
 * the panel.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

internal class StockAuditDetailPanel(
    private val current: JSONObject,
    private val hidden: Boolean,
    private val permissions: Set<String>,
    private val actionState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    /** Wraps the audit summary and its actions in a panel. */
    @Composable
    operator fun LazyItemScope.invoke() = Panel {
        with(
            StockAuditDetailPanelContent(
                current = current,
                hidden = hidden,
                permissions = permissions,
                actionState = actionState,
                loadingState = loadingState,
                errorState = errorState,
            ),
        ) {
            // this@Panel is the Panel lambda's receiver, which the content's ColumnScope extension
            // needs so its texts and buttons lay out inside the panel.
            this@Panel.invoke()
        }
    }
}
