/*
 * Lazy-list item with the search box and the line-state filter for an audit's batch lines, both
 * writing into states owned by the caller. Every query or filter change also resets pageState to
 * 0, so paging restarts at the first page of the newly filtered results.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.renvedex.erp.designsystem.Entry

internal class StockAuditFilters(
    private val hidden: Boolean,
    private val queryState: MutableState<String>,
    private val pageState: MutableIntState,
    private val stateFilterState: MutableState<String>,
) {
    /** Renders the search entry and the line-state filter; the variance option is left out while book quantities are hidden. */
    @Composable
    @Suppress("AssignedValueIsNeverRead")
    operator fun LazyItemScope.invoke() {
        var query by queryState
        var page by pageState
        // Setting page to 0 on each keystroke keeps the page index from pointing past the end of a
        // shorter filtered list.
        Entry(
            label = "Search product, SKU or batch code",
            value = query,
            onValueChange = {
                query = it
                page = 0
            },
        )
        // Each option pairs the value stored in stateFilterState with its visible label.
        val filterOptions = listOf(
            "ALL" to "All lines",
            "UNCOUNTED" to "Uncounted",
            "COUNTED" to "Counted",
        ) + if (hidden) {
            emptyList()
        } else {
            listOf("VARIANCE" to "Variance only")
        }
        var stateFilter by stateFilterState
        CustomerChoice(
            label = "Lines",
            value = stateFilter,
            options = filterOptions,
            change = {
                stateFilter = it
                page = 0
            },
        )
    }
}
