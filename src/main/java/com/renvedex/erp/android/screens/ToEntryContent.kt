/*
 * Renders the To date entry, writes each edit straight into to, and disables input while busy is
 * true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

@Composable
internal fun ToEntryContent(
    to: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    Entry("To (YYYY-MM-DD)", to.value, { value -> to.value = value }, enabled = !busy.value)
}
