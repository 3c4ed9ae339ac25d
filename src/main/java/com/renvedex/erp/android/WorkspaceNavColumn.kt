/*
 * Builds the scrollable side navigation: a Dashboard row, then one row per visible group, all
 * reading and writing the shared page, destination and group states. A group tap either opens a
 * module directly or switches to the Modules page with that group recorded.
 */
package com.renvedex.erp.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.data.Identity
import com.renvedex.erp.designsystem.NavRow

internal class WorkspaceNavColumn(
    private val page: MutableState<String>,
    private val destination: MutableState<ErpModule?>,
    private val group: MutableState<String?>,
    private val visibleGroups: List<String>,
    private val identity: Identity,
    private val allowed: List<ErpModule>,
) {
    @Composable operator fun invoke() {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            // Highlighted only on the Dashboard page with no destination open; tapping it resets
            // all three states.
            NavRow("Dashboard", Icons.Outlined.Home, workspacePage(page) == "Dashboard" && workspaceDestination(destination) == null) { setWorkspacePage(page, "Dashboard"); setWorkspaceDestination(destination, null); setWorkspaceGroup(group, null) }
            // A group row is highlighted when the open destination belongs to that group, or when
            // it is the recorded group on the Modules page. The loop variable shadows the group
            // field, hence the qualified reference. If allowed has no "/pos" module, the Sales
            // shortcut sets the destination to null.
            visibleGroups.forEach { group ->
                // Sales opens the point of sale directly for users allowed to view it
                NavRow(group, group.symbol(), destination.value?.group == group || (page.value == "Modules" && workspaceGroup(this@WorkspaceNavColumn.group) == group)) { if (group == "Sales" && identity.permissions.contains("POS_VIEW")) setWorkspaceDestination(destination, allowed.firstOrNull { it.route == "/pos" }) else { setWorkspaceGroup(this@WorkspaceNavColumn.group, group); setWorkspacePage(page, "Modules"); setWorkspaceDestination(destination, null) } }
            }
        }
    }
}
