/*
 * Renders one lazy-list row by casting the item at the index to a JSONObject and showing it in a
 * Panel via ReceiptDetailsPanel.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

class InventoryItemContent(
    private val items: List<Any?>,
    private val detail: MutableState<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A null or non-JSONObject item throws ClassCastException here.
        val item = items[index] as JSONObject
        Panel { ReceiptDetailsPanel(item, detail) }
    }
}
