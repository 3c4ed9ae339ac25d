/*
 * Renders the From date entry, writes each edit straight into from, and disables input while busy
 * is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

@Composable
internal fun FromEntryContent(
    from: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    Entry("From (YYYY-MM-DD)", from.value, { value -> from.value = value }, enabled = !busy.value)
}
