/*
 * Shows an "Add team member" button only when permissions contains USER_CREATE; it is disabled
 * while busy, and a click clears the selected record and sets the action text.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renvedex.erp.designsystem.Primary

import org.json.JSONObject

@Composable
fun LazyItemScope.AddMemberItem(
    permissions: Set<String>,
    busy: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    action: MutableState<String>
) {
    if (permissions.contains("USER_CREATE")) {
    Primary(
        "Add team member",
        enabled = !busy.value
    ) {
        // The selection is cleared first, so no previously chosen member is carried into this
        // action.
        selected.value = null; action.value = "Add team member"
    }
    }
}
