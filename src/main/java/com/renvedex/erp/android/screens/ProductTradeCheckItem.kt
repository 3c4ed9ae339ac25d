/*
 * Renders two checkbox rows in one lazy list item. One toggles the filter for products purchased
 * without sales, and the other toggles comparison with the previous period of equal length. Both
 * rows are disabled while busy is set, and both reset the page index when changed.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ProductTradeCheckItem(
    private val noSales: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val page: MutableIntState,
    private val compare: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CustomerCheck(
            "Purchased but no sales",
            noSales.value,
            !busy.value,
            {
                noSales.value = it
                // Going back to the first page means the changed filter is not shown from a page
                // index that was chosen for the old result.
                page.intValue = 0
            },
        )
        CustomerCheck(
            "Compare previous equal-length period",
            compare.value,
            !busy.value,
            {
                compare.value = it
                page.intValue = 0
            },
        )
    }
}
