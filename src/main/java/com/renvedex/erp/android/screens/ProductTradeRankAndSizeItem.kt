/*
 * Renders two choice rows in one lazy list item: the ranking order, picked from tradeRanks, and
 * the rows per page, picked from tradeSizes. Both rows are disabled while busy is set.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ProductTradeRankAndSizeItem(
    private val rank: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val page: MutableIntState,
    private val size: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CustomerChoice(
            "Rank by",
            rank.value,
            tradeRanks,
            !busy.value,
            {
                rank.value = it
                page.intValue = 0
            },
        )
        CustomerChoice(
            "Rows per page",
            size.value,
            tradeSizes,
            !busy.value,
            {
                size.value = it
                // Changing the ranking or the page size resets page to 0, because a page index
                // under the old order or size would point at different rows.
                page.intValue = 0
            },
        )
    }
}
