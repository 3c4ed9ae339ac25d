/*
 * Lazy-list item that shows error and loading feedback from shared states. ErrorNotice always
 * receives the current error, which may be null. A Dismiss button that calls onDismiss appears
 * only while an error is set, and a full-width progress bar appears while loading is true. The
 * item only reads these states, so clearing the error is up to onDismiss.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renvedex.erp.designsystem.ErrorNotice

internal class StockAuditErrorItem(
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) {
    /** Shows the current error with a button while it is set, and a progress bar while loading. */
    @Suppress("AssignedValueIsNeverRead")
    @Composable
    operator fun LazyItemScope.invoke() {
        var error by errorState
        var loading by loadingState
        ErrorNotice(error)
        if (error != null) TextButton(onDismiss) { Text("Dismiss") }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
