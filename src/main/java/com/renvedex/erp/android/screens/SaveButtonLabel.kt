/*
 * Renders the save button's text, showing a progress wording while the busy flag is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Saving…" else "Save customer")
}
