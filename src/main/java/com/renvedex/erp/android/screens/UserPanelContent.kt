/*
 * Renders one team member's details: name, username, email, creation time and status. Next to the
 * status is an Actions dropdown that lists only the operations allowed by the given permission
 * set. Choosing an entry closes the menu and records the member in `selected` and the entry's
 * label in `action`. The caller reads those two states to carry out the choice. The menu's open
 * flag and the `busy` flag also come from the caller.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.designsystem.retailMuted
import org.json.JSONObject

/**
 * `menu` holds whether the dropdown is open. The picked action is stored as its display label.
 */
internal class UserPanelContent(
    private val user: JSONObject,
    private val permissions: Set<String>,
    private val menu: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<JSONObject?>,
    private val action: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
            Text(user.optString("displayName"), fontWeight = FontWeight.Bold)
            Text("@${user.optString("username")}", style = MaterialTheme.typography.bodyMedium)
            // A blank email, or a JSON null that comes back as the text "null", falls back to "No
            // email".
            Text(user.optString("email").takeUnless { it.isBlank() || it == "null" } ?: "No email", color = retailMuted, style = MaterialTheme.typography.bodySmall)
            // The raw `createdAt` string goes to `formatTimestamp`, and its result is shown as is.
            Text("Created ${formatTimestamp(user.optString("createdAt"))}", color = retailMuted, style = MaterialTheme.typography.bodySmall)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(user.optString("status"), style = MaterialTheme.typography.labelMedium)
                // Only the actions the current user is permitted to perform are offered
                val actions = buildList {
                    if ("ROLE_MANAGE" in permissions) add("Access & roles")
                    if ("USER_UPDATE" in permissions) add("Edit details")
                    if ("USER_PASSWORD_RESET" in permissions) add("Update password")
                    // The label depends on status: "ACTIVE" gives "Deactivate account", and any
                    // other value, including a missing status, gives "Activate account".
                    if ("USER_DEACTIVATE" in permissions) add(if (user.optString("status") == "ACTIVE") "Deactivate account" else "Activate account")
                    if ("USER_DELETE_PERMANENT" in permissions) add("Delete permanently")
                }
                // If the member has no permitted actions, the Actions button is not shown at all.
                if (actions.isNotEmpty()) Box {
                    // While `busy` is true the menu cannot be opened, so no new action can be
                    // picked.
                    OutlinedButton({ menu.value = true }, enabled = !busy.value) { Text("Actions") }
                    DropdownMenu(menu.value, { menu.value = false }) {
                        // The label itself is what goes into `action`, so the exact text is the
                        // value any handler must match.
                        actions.forEach { label ->
                            DropdownMenuItem(text = { Text(label) }, onClick = {
                                menu.value = false
                                selected.value = user
                                action.value = label
                            })
                        }
                    }
                }
            }
    }
}

/** A team member's menu choice: the label of the picked action. */
internal typealias TeamAction = String

/**
 * Entry point for callers in a column: it passes `expanded` in as the menu state and draws the
 * panel inside the caller's column.
 */
@Composable
internal fun ColumnScope.TeamMemberPanel(user: JSONObject, permissions: Set<String>, expanded: MutableState<Boolean>, busy: MutableState<Boolean>, selected: MutableState<JSONObject?>, action: MutableState<TeamAction?>) =
    UserPanelContent(user, permissions, expanded, busy, selected, action).invoke(this)
