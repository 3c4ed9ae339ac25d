/*
 * Shows the current error message in an ErrorNotice as a single lazy-list item, even when that
 * message is null.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.ErrorNotice

@Composable
internal fun LazyItemScope.ReferencePickerErrorItem(
    error: MutableState<String?>,
) {
    ErrorNotice(message = error.value)
}
