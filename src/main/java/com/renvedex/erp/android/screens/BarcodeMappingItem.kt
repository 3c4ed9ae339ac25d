/*
 * Renders one JSON mapping from a list by index through BarcodeMappingRow, handing on the view
 * model and permissions.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

internal class BarcodeMappingItem(
    private val items: List<JSONObject>,
    private val vm: ErpViewModel,
    private val permissions: Set<String>,
    private val refresh: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val mapping = items[index]
        // Each change callback from the row increments the shared integer state, so any composable
        // reading that counter recomposes.
        BarcodeMappingRow(vm, mapping, permissions) { refresh.intValue++ }
    }
}
