/*
 * Binds the report's start date text to an entry field; the text is stored as typed, with no
 * parsing in this class.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

@Suppress("FunctionName")
private class FromDateEntry(
    private val from: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Disabled while busy.
        Entry("From (YYYY-MM-DD)", from.value, { from.value = it }, enabled = !busy.value)
    }
}
