/*
 * Binds a text entry to the shared search query, and each edit also sets the page index back to
 * zero so paging restarts.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renvedex.erp.designsystem.Entry

@Composable
fun LazyItemScope.SearchItem(query: MutableState<String>, page: MutableIntState) {
    Entry(
        "Search name or username",
        query.value,
        { query.value = it; page.intValue = 0 }
    )
}
