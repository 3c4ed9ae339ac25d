/*
 * Shows the current error message through ErrorNotice, and below it a full-width progress bar
 * while busy is true, so both follow the shared screen state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.renvedex.erp.designsystem.ErrorNotice

@Composable
fun LazyItemScope.ErrorItem(error: MutableState<String?>, busy: MutableState<Boolean>) {
    ErrorNotice(error.value)
    // A LinearProgressIndicator with no progress value is indeterminate.
    if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
