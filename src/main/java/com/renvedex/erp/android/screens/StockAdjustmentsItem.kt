/*
 * Draws one row of a stock adjustments lazy list by taking the JSON row at the given index and
 * passing it, with the permissions, view model and shared decision state, to the details content
 * inside a Panel.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

/** Renders one stock adjustment row of the lazy list inside a panel. */
class StockAdjustmentsItem(
    private val items: List<JSONObject>,
    private val permissions: Set<String>,
    private val vm: ErpViewModel,
    private val decision: MutableState<Pair<JSONObject, Boolean>?>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the items list, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        Panel {
            // Every row gets the same decision state object, so all rows share one holder.
            StockAdjustmentDetailsContent(
                row = item,
                permissions = permissions,
                vm = vm,
                decision = decision
            ).invoke(this)
        }
    }
}
