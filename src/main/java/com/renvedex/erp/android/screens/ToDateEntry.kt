/*
 * Binds the report's end date text to an entry field, writing edits back into the shared to state
 * and locking while busy.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

@Suppress("FunctionName")
private class ToDateEntry(
    private val to: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Entry("To (YYYY-MM-DD)", to.value, { to.value = it }, enabled = !busy.value)
    }
}
