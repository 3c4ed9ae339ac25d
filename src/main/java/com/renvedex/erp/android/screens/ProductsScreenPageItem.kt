/*
 * Shows which products the current page covers and the overall total, followed by a pager that
 * writes the chosen page back into the shared page state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ProductsScreenPageItem(data: JSONObject, page: MutableIntState, products: MutableState<List<JSONObject>>, busy: MutableState<Boolean>) {
    // Pages count from zero and hold ten rows each, so page 2 with 10 products reads 21–30; a
    // missing total reads as 0.
    Text("Showing ${page.intValue * 10 + 1}–${page.intValue * 10 + products.value.size} of ${data.optInt("totalElements")} products", style = MaterialTheme.typography.bodySmall)
    CustomerPager(page.intValue, data.optInt("totalPages"), !busy.value) { page.intValue = it }
}
