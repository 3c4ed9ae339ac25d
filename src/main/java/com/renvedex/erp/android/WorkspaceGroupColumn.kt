/*
 * Shows one navigation row per visible group, with dividers between the rows. Tapping a row sets
 * the shared page state to "Modules" and records that group, so the caller's states decide what
 * appears next.
 */
package com.renvedex.erp.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.NavRow

internal class WorkspaceGroupColumn(
    private val visibleGroups: List<String>,
    private val page: MutableState<String>,
    private val group: MutableState<String?>,
) {
    /**
     * A divider follows every row except the last, so three groups produce two dividers.
     */
    @Composable operator fun ColumnScope.invoke() { visibleGroups.forEachIndexed { index, erpGroup -> NavRow(erpGroup, erpGroup.symbol(), false) { setWorkspacePage(page, "Modules"); setWorkspaceGroup(group, erpGroup) }; if (index < visibleGroups.lastIndex) HorizontalDivider(Modifier.padding(horizontal = 12.dp), color = Line) } }
}
