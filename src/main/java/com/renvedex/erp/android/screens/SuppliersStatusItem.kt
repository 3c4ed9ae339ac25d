/*
 * Renders the status row of the supplier list: an error notice, an optional notice text, and a
 * full-width progress bar while work runs.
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
internal fun LazyItemScope.SuppliersStatusItem(error: MutableState<String?>, notice: MutableState<String?>, busy: MutableState<Boolean>, exporting: MutableState<Boolean>) {
        // The notice text appears only when notice holds a non-null value.
        ErrorNotice(error.value); notice.value?.let { Text(it) }
        // The bar shows while either busy or exporting is true, so both flags must be false to
        // hide it.
        if (busy.value || exporting.value) LinearProgressIndicator(Modifier.fillMaxWidth())
}
