/*
 * The button content, drawn in RowScope, that shows only the row's recordTitle with default Text
 * styling.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ReferencePickerRowTitle(
    private val row: JSONObject
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(recordTitle(row))
    }
}
