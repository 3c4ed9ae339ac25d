/*
 * Stacks status feedback in one list item: an error notice, optional message text, then a
 * full-width progress bar while busy.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

import com.renvedex.erp.designsystem.ErrorNotice

@Composable
private fun LazyItemScope.CustomersStatusItem(error: MutableState<String?>, message: MutableState<String?>, busy: MutableState<Boolean>) {
    // The value is passed even when null, so ErrorNotice's own code decides what a null error
    // shows.
    ErrorNotice(error.value)
    message.value?.let { Text(it) }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
}
