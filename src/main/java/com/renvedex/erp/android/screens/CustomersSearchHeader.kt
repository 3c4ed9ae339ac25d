/*
 * Shows the directory title and a search field bound to the caller's query state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renvedex.erp.designsystem.Entry

@Composable
private fun LazyItemScope.CustomersSearchHeader(query: MutableState<String>, page: MutableIntState) {
    Text("Customer directory", style = MaterialTheme.typography.titleLarge)
    // Each edit also resets page to 0, so paging restarts from the first page whenever the query
    // changes.
    Entry("Search name, phone, GSTIN", query.value, { query.value = it; page.intValue = 0 })
}
