/*
 * Renders the product search field bound to the shared query state. Each edit replaces the query,
 * and the field is disabled while the busy flag is set.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

private class ProductQueryItem(private val queryState: MutableState<String>, private val busyState: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        val query = queryState.value
        val enabled = !busyState.value
        Entry("Product, SKU or barcode", query, { queryState.value = it }, enabled = enabled)
    }
}
