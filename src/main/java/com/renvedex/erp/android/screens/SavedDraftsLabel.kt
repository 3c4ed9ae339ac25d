/*
 * Shows a label with the number of saved drafts. The count is read from shared state, so it
 * follows changes to the list.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

@Composable
internal fun RowScope.SavedDraftsLabel(
    drafts: MutableState<List<JSONObject>>
) {
    Text("Saved drafts (${drafts.value.size})")
}
