/*
 * Renders the customer list's pager row from the JSON total and the page size chosen as text, and
 * writes each page pick back into the shared page state. The pager is disabled while the busy flag
 * is set.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.ceil
import org.json.JSONObject

private class CustomerPagerItem(
    private val data: JSONObject,
    private val sizeState: MutableState<String>,
    private val pageState: MutableIntState,
    private val busyState: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Page count from the total product count and the selected page size
        val pages = ceil(data.optLong("totalProducts").toDouble() / sizeState.value.toInt()).toInt()
        val currentPage = pageState.intValue
        val enabled = !busyState.value
        // For totalProducts 45 and size "20", 45 / 20 = 2.25 rounds up to 3 pages. A missing total
        // reads as 0, giving 0 pages.
        CustomerPager(currentPage, pages, enabled, { pageState.intValue = it })
    }
}
