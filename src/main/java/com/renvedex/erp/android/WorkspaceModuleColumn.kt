/*
 * Lists the allowed modules whose group matches the given group name as navigation rows. Tapping a
 * row stores that module as the current destination in the shared state.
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

internal class WorkspaceModuleColumn(
    private val allowed: List<ErpModule>,
    private val groupName: String,
    private val destination: MutableState<ErpModule?>,
) {
    /**
     * Indexes are counted after filtering, so a divider comes before every matching row except the
     * first. A group with no matching module shows nothing.
     */
    @Composable operator fun ColumnScope.invoke() { allowed.filter { it.group == groupName }.forEachIndexed { index, module -> if (index > 0) HorizontalDivider(Modifier.padding(horizontal = 12.dp), color = Line); NavRow(module.title, moduleIcon(module), false) { setWorkspaceDestination(destination, module) } } }
}
