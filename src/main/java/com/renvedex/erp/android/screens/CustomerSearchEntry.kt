/*
 * Binds the customer search text to a design-system entry field, writing each edit straight back
 * into the shared search state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

@Suppress("FunctionName")
private class CustomerSearchEntry(
    private val search: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Editing is blocked whenever busy is true.
        Entry("Find customer: name, phone or code", search.value, { search.value = it }, enabled = !busy.value)
    }
}
