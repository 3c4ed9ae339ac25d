/*
 * Renders the supplier search field bound to the shared search text. It is disabled while the busy
 * flag is set.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

internal class SupplierSearchItem(
    private val supplierSearchState: MutableState<String>,
    private val supplierIdState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        val supplierSearch = supplierSearchState.value
        val enabled = !busyState.value
        Entry("Supplier search", supplierSearch, {
            supplierSearchState.value = it
            // Every edit to the search text clears the chosen supplier id. A supplier picked under
            // earlier text does not stay selected after the text changes.
            supplierIdState.value = ""
        }, enabled = enabled)
    }
}
