/*
 * Renders the store picker bound to the shared store id. The picker is disabled while the busy
 * flag is set.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class StoreChoiceItem(
    private val storeChoices: List<Pair<String, String>>,
    private val storeIdState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val pageState: MutableIntState
) {
    @Composable
    fun LazyItemScope.Content() {
        val storeId = storeIdState.value
        val enabled = !busyState.value
        // Picking a store updates the store id and also resets the pager to page 0. Paging
        // therefore restarts from the first page for the new store.
        CustomerChoice("Store", storeId, storeChoices, enabled = enabled) { selected ->
            storeIdState.value = selected
            pageState.intValue = 0
        }
    }
}
