/*
 * Wraps the tab-dependent empty message in a Panel with 4 dp of top padding, passing the tab state
 * unchanged to EmptyText.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.Panel

@Composable
internal fun PanelItem(tab: MutableState<String>) {
    Panel(Modifier.padding(top = 4.dp)) { EmptyText(tab) }
}
