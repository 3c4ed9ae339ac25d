/*
 * Renders one lazy-list row per location: the item at the index is taken as the location key, its
 * batches are looked up in groups, and BatchPanel draws them inside a Panel with the shared state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Panel
import java.util.SortedMap
import org.json.JSONObject

class InventoryGroupContent(
    private val items: List<Any?>,
    private val groups: SortedMap<String, List<JSONObject>>,
    private val expanded: MutableState<String?>,
    private val permissions: Set<String>,
    private val action: MutableState<Pair<JSONObject, String>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a String.
        val location = items[index] as String
        // getValue throws NoSuchElementException for a location missing from groups, so items and
        // groups must stay in step.
        val grouped = groups.getValue(location)
        Panel { BatchPanel(location, grouped, expanded, permissions, action) }
    }
}
