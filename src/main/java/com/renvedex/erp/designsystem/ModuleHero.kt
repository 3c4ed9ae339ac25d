/*
 * Draws a module header banner: an uppercase eyebrow, a title and a description over a warm
 * gradient, with an optional column of actions. ModuleHero reads the available width from
 * BoxWithConstraints and picks a side-by-side Row or a stacked Column. Both branches reuse the
 * same copy and actionArea lambdas. ModuleHeroAction is an outlined button whose label colour
 * follows its enabled state.
 */
package com.renvedex.erp.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ModuleHero(eyebrow: String, title: String, description: String, modifier: Modifier = Modifier, actions: (@Composable ColumnScope.() -> Unit)? = null) {
    BoxWithConstraints(
        // Faint orange ring centred below the bottom edge as a backdrop decoration
        modifier = modifier.fillMaxWidth().clipToBounds().background(Brush.linearGradient(listOf(Color(0xFFFFFDF7), Color(0xFFFFF8EE), Color(0xFFFFEFDC)))).drawBehind {
            // Worked numbers: the centre sits 78dp below the bottom edge, so the 38dp stroke spans
            // radii 121dp to 159dp. Its visible arc therefore reaches 43dp to 81dp above the
            // bottom, and clipToBounds cuts off the rest.
            drawCircle(color = Color(0xFFED6B24).copy(alpha = 0.055f), radius = 140.dp.toPx(), center = Offset(size.width * 0.67f, size.height + 78.dp.toPx()), style = Stroke(width = 38.dp.toPx()))
        },
    ) {
        // Side-by-side layout once there is room for the copy and the action column
        val wide = maxWidth >= 700.dp
        // Takes the modifier from the caller so the Row branch can pass weight, which only
        // RowScope provides, while the Column branch passes fillMaxWidth.
        val copy = @Composable exec@{ copyModifier: Modifier ->
            Column(modifier = copyModifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                Text(eyebrow.uppercase(), color = retailOrange, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(title, color = retailInk, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(10.dp))
                Text(description, color = retailOrangeDark, style = MaterialTheme.typography.bodyLarge)
            }
        }
        // Wide mode drops vertical padding because the Row centres the actions. Narrow mode adds
        // 20dp on top to separate them from the copy and 24dp at the bottom.
        val actionArea = @Composable actionExec@{ actionModifier: Modifier ->
            Box(modifier = actionModifier.padding(start = if (wide) 24.dp else 20.dp, top = if (wide) 0.dp else 20.dp, end = if (wide) 24.dp else 20.dp, bottom = if (wide) 0.dp else 24.dp), contentAlignment = Alignment.Center) {
                // The non-null assertion holds because actionArea is only invoked where actions is
                // non-null. The 360dp cap only matters in narrow mode, since the wide panel is
                // 280dp.
                Column(modifier = Modifier.fillMaxWidth().widthIn(max = 360.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp), content = actions!!)
            }
        }
        if (wide) {
            // IntrinsicSize.Min makes the Row as tall as its tallest child, at least the 152dp
            // copy minimum. The fillMaxHeight action box then matches the copy height and centres
            // its buttons against the text.
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
                copy(Modifier.weight(1f).heightIn(min = 152.dp))
                if (actions != null) Box(modifier = Modifier.width(280.dp).fillMaxHeight(), contentAlignment = Alignment.Center) { actionArea(Modifier.fillMaxSize()) }
            }
        } else {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { copy(Modifier.fillMaxWidth()); if (actions != null) actionArea(Modifier.fillMaxWidth()) }
        }
    }
}

@Composable
fun ModuleHeroAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled buttons show their label in retailMuted instead of retailOrange.
    OutlinedButton(onClick = onClick, enabled = enabled) { Text(text, color = if (enabled) retailOrange else retailMuted, fontWeight = FontWeight.SemiBold) }
}
