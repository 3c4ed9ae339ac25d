/*
 * Shared color palette and small stateless Compose widgets for retail screens: two icons drawn on
 * a Canvas, a search field, a category chip and a text button. Every widget reads the shared color
 * constants, so changing one restyles each widget that uses it. Callers own all state, passing in
 * the current text or selection along with callbacks, and each widget only reports user input back
 * through those callbacks.
 */
package com.renvedex.erp.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors are written as ARGB hex with full alpha.
 */
internal val RetailOrange = Color(0xFFF56624)
internal val RetailInk = Color(0xFF17272D)
internal val RetailMuted = Color(0xFF697F80)
internal val RetailLine = Color(0xFFE0E7DE)
internal val RetailIvory = Color(0xFFFFFDF8)

@Composable
internal fun ModulesIcon(modifier: Modifier = Modifier, tint: Color = RetailMuted) {
    androidx.compose.foundation.Canvas(modifier = modifier.size(21.dp)) {
        // Each square's side is 32% of the canvas width. With origins at 10% and 58% on both axes,
        // the first square spans 0.10–0.42 and the second 0.58–0.90, leaving a 0.16 gap and a 0.10
        // margin on each side, so the 2×2 grid is centered.
        val side = size.width * 0.32f
        listOf(0.10f, 0.58f).forEach { x ->
            listOf(0.10f, 0.58f).forEach { y ->
                drawRoundRect(tint, Offset(size.width * x, size.height * y), Size(side, side), cornerRadius = CornerRadius(2.dp.toPx()), style = Stroke(1.4.dp.toPx()))
            }
        }
    }
}

@Composable
internal fun BarcodeIcon(modifier: Modifier = Modifier, tint: Color = RetailMuted) {
    androidx.compose.foundation.Canvas(modifier = modifier.size(21.dp)) {
        // Bar positions sit on a 24-unit grid that is scaled to the canvas width, so x=12 would be
        // the horizontal center.
        val xs = listOf(2f, 5f, 7f, 11f, 14f, 17f, 21f)
        // Bars at even indices (x = 2, 7, 14, 21) are drawn 1.8dp wide and the rest 1dp wide.
        // Every bar runs from 17% to 83% of the canvas height.
        xs.forEachIndexed { index, x ->
            drawLine(tint, Offset(size.width * x / 24f, size.height * 0.17f), Offset(size.width * x / 24f, size.height * 0.83f), if (index % 2 == 0) 1.8.dp.toPx() else 1.dp.toPx())
        }
    }
}
@Composable
internal fun RetailSearch(value: String, change: (String) -> Unit, trailing: @Composable () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Surface(shape = shape, color = RetailIvory, border = BorderStroke(1.dp, RetailLine)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = RetailMuted)
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the field take the width left over after the icon and trailing
            // content. The placeholder shows while the value is blank, including whitespace-only
            // text. inner() must still be called, or the editable text and cursor would not
            // render.
            BasicTextField(value, change, Modifier.weight(1f), textStyle = TextStyle(color = RetailInk, fontSize = 13.sp), singleLine = true, decorationBox = { inner -> if (value.isBlank()) Text("Search", color = RetailMuted, fontSize = 13.sp); inner() })
            trailing()
        }
    }
}
@Composable
internal fun RetailCategory(label: String, selected: Boolean, action: () -> Unit) {
    // A selected chip is orange with white text; an unselected chip is pale green-grey with muted
    // text.
    Surface(onClick = action, shape = RoundedCornerShape(18.dp), color = if (selected) RetailOrange else Color(0xFFE8EEE7), contentColor = if (selected) Color.White else RetailMuted) {
        Box(Modifier.heightIn(min = 36.dp).padding(horizontal = 18.dp, vertical = 8.dp), contentAlignment = Alignment.Center) { Text(label, fontSize = 12.sp) }
    }
}

@Composable
internal fun QuietAction(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    // Only the enabled content color is overridden, so the disabled look comes from the Material
    // defaults.
    TextButton(
        onClick = action,
        enabled = enabled,
        modifier = modifier,
        colors = ButtonDefaults.textButtonColors(
            contentColor = RetailOrange,
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) { Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
}
