/*
 * Shows the Add supplier button only when permissions contains SUPPLIER_CREATE. Tapping it opens
 * the editor with no supplier selected.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Primary
import org.json.JSONObject

@Composable
private fun LazyItemScope.SuppliersCreateItem(
    permissions: Set<String>,
    busy: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    editing: MutableState<Boolean>,
) {
    if ("SUPPLIER_CREATE" in permissions) {
        Primary("Add supplier", !busy.value) {
            // Clearing selected first means the editor gets a null supplier, so it creates a new
            // record instead of reopening the last one.
            selected.value = null
            editing.value = true
        }
    }
}
