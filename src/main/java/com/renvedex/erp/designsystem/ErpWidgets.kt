/*
 * Holds shared Compose building blocks: palette aliases, a bordered card, a labelled text field, a
 * palette-coloured button, an error banner and a navigation row. Primary is built on ErpButton, so
 * both buttons share its shape and colours. Every widget is stateless, and values and click
 * handlers come from the caller.
 */
package com.renvedex.erp.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// The palette under the names the screens use.
val retailOrange = RetailOrange
/**
 * These aliases name the same values as the Retail-prefixed constants. retailOrangeDark is the
 * only colour defined directly here.
 */
val retailInk = RetailInk
val retailMuted = RetailMuted
val retailLine = RetailLine
val retailIvory = RetailIvory
val retailOrangeDark = Color(0xFFC64E0D)

/**
 * A white card with a thin line border; its content is stacked with 8dp between items.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is appended after it, so the card always
    // asks for the full width the caller's modifiers leave.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = Color.White, border = BorderStroke(1.dp, RetailLine)) {
        // The 14dp padding sits inside the border, and spacedBy puts 8dp only between children,
        // not before the first one.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * A labelled text field; secret hides the text and lines above one allow a multi-line entry.
 */
@Composable
fun Entry(label: String, value: String, onValueChange: (String) -> Unit, secret: Boolean = false, enabled: Boolean = true, lines: Int = 1) {
    // With lines at 1 the field is single-line. A larger value, such as 2 for notes, makes it
    // start that tall and wrap.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = lines == 1,
        minLines = lines,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/**
 * Applies the shared rounded shape and palette to a Material button. The RowScope slot lets
 * callers put text or icons straight in.
 */
@Composable
fun ErpButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Only the container and content colours are overridden, so the disabled look still comes from
    // ButtonDefaults.
    Button(onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = RetailOrange, contentColor = Color.White), content = content)
}

/**
 * Shows nothing while there is no message.
 */
@Composable
fun ErrorNotice(message: String?) {
    // Null, empty or whitespace-only messages draw nothing, so callers can pass an error state
    // straight through.
    if (message.isNullOrBlank()) return
    Text(message, Modifier.fillMaxWidth().background(Color(0xFFFDECEA), RoundedCornerShape(8.dp)).padding(12.dp), color = Color(0xFFB3261E))
}

/**
 * The main action of a form, full width.
 */
@Composable
fun Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Raises the minimum height to 48dp and fills the width, with the label in semibold.
    ErpButton(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/**
 * A navigation row with an icon; the selected row is drawn in orange on a light orange fill.
 */
@Composable
fun NavRow(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // One colour is shared by the icon and the label, so both change together when the row is
    // selected.
    val color = if (selected) RetailOrange else RetailInk
    // The background comes before clickable and padding, so the fill and the touch ripple cover
    // the whole row, including its horizontal padding.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).background(if (selected) Color(0xFFFFEFDC) else Color.Transparent, RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, so the label text carries the
        // meaning.
        Icon(icon, null, Modifier.size(22.dp), tint = color)
        Text(label, color = color, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
