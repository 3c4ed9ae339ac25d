package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * currentPage is zero-based, so page 2 with 7 visible of 37 filtered reads "Showing 31–37 of 37
 * suppliers" (2*15+1, 2*15+7).
 */
@Composable
internal fun LazyItemScope.SupplierPagingItem(
    currentPage: Int,
    visible: List<JSONObject>,
    filtered: List<JSONObject>,
    pages: Int,
    busy: MutableState<Boolean>,
    page: MutableIntState
) {
    // Pages hold 15 suppliers each.
    Text(
        "Showing ${currentPage * 15 + 1}\u2013${currentPage * 15 + visible.size} of ${filtered.size} suppliers",
        style = MaterialTheme.typography.bodySmall
    )
    // The pager only writes the chosen index into page, and it is disabled while busy is true.
    CustomerPager(
        page = currentPage,
        pageCount = pages,
        enabled = !busy.value,
        change = { page.intValue = it }
    )
}
