/*
 * Footer for a customer list paged 15 at a time. It states which range of customers the current
 * page shows out of the total, then shows CustomerPager, which is disabled while busy is true and
 * stores the chosen page index in page.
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

private class CustomersPagerFooter(
    private val current: Int,
    private val matches: List<JSONObject>,
    private val pages: Int,
    private val busy: MutableState<Boolean>,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Number of customers shown on the current page of 15
        val pagerShown = minOf(15, matches.size - current * 15)
        // With 40 matches and current 2, pagerShown is min(15, 10) = 10, so the text reads Showing
        // 31–40 of 40 customers.
        Text(
            "Showing ${current * 15 + 1}–${current * 15 + pagerShown} of ${matches.size} customers",
            style = MaterialTheme.typography.bodySmall,
        )
        // remember keeps one lambda instance across recompositions, so CustomerPager receives the
        // same callback each time.
        val onPageChange = remember { { i: Int -> page.intValue = i } }
        CustomerPager(
            current,
            pages,
            !busy.value,
            onPageChange,
        )
    }
}
