/*
 * Renders the picker row at a given index in one of two styles. With plainRows it draws a
 * full-width DropdownMenuItem, whose text comes from ReferencePickerRowContent and whose click
 * goes through ReferencePickerChooseRow, followed by a divider. Otherwise it draws a full-width
 * ErpButton titled by ReferencePickerRowTitle. Either way, a click calls choose with the same row
 * object.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renvedex.erp.designsystem.ErpButton
import org.json.JSONObject

private class ReferencePickerItemContent(
    private val items: List<JSONObject>,
    private val plainRows: Boolean,
    private val choose: (JSONObject) -> Unit,
    private val rowContent: (@Composable (JSONObject) -> Unit)?
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws, so the index must come from the same list.
        val row = items[index]
        if (plainRows) {
            DropdownMenuItem(
                text = ReferencePickerRowContent(rowContent, row),
                onClick = ReferencePickerChooseRow(choose, row),
                modifier = Modifier.fillMaxWidth()
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        } else {
            // rowContent is ignored on this path; the button shows only the record title.
            ErpButton(
                ReferencePickerChooseRowButton(choose, row),
                modifier = Modifier.fillMaxWidth(),
                content = { with(ReferencePickerRowTitle(row)) { invoke() } }
            )
        }
    }
}
