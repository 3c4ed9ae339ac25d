/*
 * Shows which range of adjustments the current page holds, plus a pager bound to the shared page
 * and busy state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

internal class StockAdjustmentPagerContent(
    private val result: JSONObject,
    private val page: MutableIntState,
    private val busy: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Assumes 20 records per zero-based page: page 2 with 15 records reads "Showing 41–55 of"
        // totalElements, which optInt reads as 0 when the key is absent.
        Text(
            "Showing ${page.intValue * 20 + 1}–${page.intValue * 20 + records(result).size} of ${result.optInt("totalElements")} adjustments",
            style = MaterialTheme.typography.bodySmall,
        )
        // Paging is disabled while busy; the remembered callback writes the chosen page into page,
        // which recomposes this content.
        CustomerPager(
            page.intValue,
            result.optInt("totalPages"),
            !busy.value,
            remember { { value: Int -> page.intValue = value } },
        )
    }
}
