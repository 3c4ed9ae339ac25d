/*
 * Labels the batch toggle button: "Hide batches" only while the shared expanded key equals this
 * name, otherwise "View batches".
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.BatchesButtonLabel(
    name: String,
    expanded: MutableState<String?>
) {
    Text(
        text = if (expanded.value == name) "Hide batches" else "View batches"
    )
}
