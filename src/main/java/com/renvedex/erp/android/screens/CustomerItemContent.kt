/*
 * Renders one lazy-list row by wrapping CustomerPanelContent in a Panel. Every row shares the same
 * permissions and the same selected, action and busy state holders.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

private class CustomerItemContent(
    private val items: List<Any?>,
    private val permissions: Set<String>,
    private val selected: MutableState<JSONObject?>,
    private val action: MutableState<CustomerAction?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item is not a JSONObject, and an index outside items throws too.
        val cust = items[index] as JSONObject
        Panel(
            content = {
                CustomerPanelContent(
                    customer = cust,
                    permissions = permissions,
                    selected = selected,
                    action = action,
                    busy = busy,
                )
            },
        )
    }
}
