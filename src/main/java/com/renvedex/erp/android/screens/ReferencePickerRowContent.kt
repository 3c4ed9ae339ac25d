/*
 * The text slot for a plain picker row.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ReferencePickerRowContent(
    private val rowContent: (@Composable (JSONObject) -> Unit)?,
    private val row: JSONObject
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A supplied rowContent fully replaces the default; without one, the row's recordTitle is
        // shown in the onSurface color.
        if (rowContent != null) {
            rowContent(row)
        } else {
            Text(recordTitle(row), color = MaterialTheme.colorScheme.onSurface)
        }
    }
}
