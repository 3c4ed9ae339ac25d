/*
 * Renders one lazy-list product row. It takes the product at index and wraps its panel content in
 * a Panel, passing the view model, permissions and the shared selection, edit and delete states
 * through unchanged.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

@Composable
private fun LazyItemScope.ProductsItemContent(index: Int, items: List<JSONObject>, vm: ErpViewModel, permissions: Set<String>, selected: MutableState<JSONObject?>, editing: MutableState<Any?>, deleting: MutableState<PendingDelete?>) {
    val product = items[index]
    Panel { ProductsPanelContent(product, vm, permissions, selected, editing, deleting) }
}
