/*
 * Composes the pager as a lazy list item. The current page comes from page and the page count from
 * data's totalPages field, which is 0 when absent. The pager is disabled while busy, and choosing
 * a page writes its number back into page.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ExpensesPagerItem(
    private val data: JSONObject,
    private val page: MutableIntState,
    private val busy: MutableState<Boolean>,
) :
    @Composable
    (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        CustomerPager(
            page.intValue,
            data.optInt("totalPages"),
            !busy.value
        ) { page.intValue = it }
    }
}
