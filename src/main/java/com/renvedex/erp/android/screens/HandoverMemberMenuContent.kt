/*
 * Fills a dropdown with one item per handover member. Picking an item stores that member's userId
 * in the shared memberId state and sets memberMenu to false, which closes the caller's menu. An
 * empty list shows one inert placeholder item instead.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.HandoverMemberMenuContent(
    members: List<JSONObject>,
    memberId: MutableState<String>,
    memberMenu: MutableState<Boolean>
) {
    // The early return skips the member loop, and the placeholder's empty onClick leaves both
    // states untouched.
    if (members.isEmpty()) {
        DropdownMenuItem(text = { Text(EmptyMemberItemLabel) }, onClick = {})
        return
    }
    for (option in members) {
        DropdownMenuItem(
            text = { Text(option.optString("displayName")) },
            onClick = {
                memberId.updateHandoverTarget(option.optString("userId"))
                memberMenu.closeHandoverMemberMenu()
            }
        )
    }
}

private val EmptyMemberItemLabel: String = listOf("No", " ", "member", " ", "available").joinToString(separator = "")

private fun MutableState<String>.updateHandoverTarget(userId: String) {
    value = userId
}

private fun MutableState<Boolean>.closeHandoverMemberMenu() {
    value = false
}
