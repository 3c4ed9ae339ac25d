/*
 * Shows which records of the current page are visible and a pager whose page choices write
 * straight into the shared page state.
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
internal fun LazyItemScope.PagerItem(
    data: JSONObject,
    page: MutableIntState,
    receipts: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // Each page holds 20 records.
    Text(
        "Showing ${page.intValue * 20 + 1}–${page.intValue * 20 + records(data).size} of ${data.optInt("totalElements")} ${if (receipts.value) "receipts" else "batches"}",
        style = MaterialTheme.typography.bodySmall
    )
    // For example, page 2 with 20 returned records gives 41–60 in the text above. The pager is
    // disabled while busy is true.
    CustomerPager(
        page.intValue,
        data.optInt("totalPages"),
        !busy.value,
        { newPage: Int -> page.intValue = newPage })
}
