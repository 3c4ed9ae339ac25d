/*
 * Draws a full-width row inside a lazy-list item with an add-customer button and an optional team
 * link at opposite ends; both act only by writing the caller's state or calling its callback.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renvedex.erp.designsystem.ErpButton

import org.json.JSONObject

@Composable
private fun LazyItemScope.CustomersHeaderActions(permissions: Set<String>, openTeam: (() -> Unit)?, selected: MutableState<JSONObject?>, action: MutableState<String>, busy: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        if (permissions.contains("CUSTOMER_CREATE")) {
            // Clearing the selection before setting action to "edit" means readers of these states
            // see edit mode with no customer chosen; the button is disabled while busy.
            ErpButton({ selected.value = null
                action.value = "edit" }, enabled = !busy.value) { Text("Add customer") }
        }
        // When only one button is shown, SpaceBetween puts it at the row's start.
        if (openTeam != null) TextButton(openTeam) { Text("Team") }
    }
}
