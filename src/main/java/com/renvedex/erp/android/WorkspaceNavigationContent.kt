/*
 * Draws a navigation row of up to three equal-width items (Dashboard, an optional POS and Modules)
 * under a divider, packaged as an object usable wherever a composable lambda is expected.
 * Highlighting and clicks run entirely through the three shared MutableState holders passed in.
 * Reading them during composition recomposes the row when they change, and writing them on click
 * changes what the surrounding screen shows.
 */
package com.renvedex.erp.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvedex.erp.android.data.Identity

internal class WorkspaceNavigationContent(
    private val pageState: MutableState<String>,
    private val destinationState: MutableState<ErpModule?>,
    private val groupState: MutableState<String?>,
    private val identity: Identity,
    private val allowed: List<ErpModule>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            HorizontalDivider(color = Line)
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Dashboard is highlighted only while no destination is open, so with any
                // destination set neither Dashboard nor Modules is highlighted, even though
                // pageState keeps its value.
                val dashboardSelected = pageState.value == "Dashboard" && destinationState.value == null
                NavItem("Dashboard", dashboardSelected, {
                    // Clearing destination and group together returns to the top-level page
                    // instead of leaving a module or group open.
                    pageState.value = "Dashboard"; destinationState.value = null; groupState.value = null
                }, {
                    HeroIcon(modifier = Modifier.size(22.dp), symbol = HeroSymbol.DASHBOARD, tint = it)
                })
                // Without POS_VIEW the row shows only two items.
                if ("POS_VIEW" in identity.permissions) {
                    // Clicking POS changes only the destination and leaves page and group as they
                    // were. If no allowed module has route /pos, firstOrNull yields null, so the
                    // click closes any open destination instead.
                    NavItem(
                        "POS",
                        destinationState.value?.route == "/pos",
                        { destinationState.value = allowed.firstOrNull { it.route == "/pos" } },
                        { HeroIcon(modifier = Modifier.size(22.dp), symbol = HeroSymbol.POS, tint = it) }
                    )
                }
                val modulesSelected = pageState.value == "Modules" && destinationState.value == null
                NavItem("Modules", modulesSelected, {
                    pageState.value = "Modules"; destinationState.value = null; groupState.value = null
                }, {
                    HeroIcon(modifier = Modifier.size(22.dp), symbol = HeroSymbol.MODULES, tint = it)
                })
            }
        }
    }

    @Composable
    private fun RowScope.NavItem(
        label: String,
        selected: Boolean,
        onClick: () -> Unit,
        icon: @Composable (Color) -> Unit
    ) {
        // One color tints both the icon and the label, so they always match.
        val color = if (selected) Orange else Muted
        // weight(1f) splits the row equally among the items shown, and the whole column is the
        // click target.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            icon(color)
            Spacer(Modifier.height(3.dp))
            Text(label, color = color, fontSize = 10.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}
