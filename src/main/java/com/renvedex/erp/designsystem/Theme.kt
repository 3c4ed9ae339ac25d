/*
 * Defines the app's Material 3 theme. It holds a fixed light colour scheme and a compact type
 * scale, both private to this file, plus a composable that installs them. Anything composed inside
 * content reads these values through MaterialTheme. Colour roles or text styles not set here fall
 * back to the Material 3 defaults.
 */
package com.renvedex.erp.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Orange primary and rust secondary over green-grey neutrals.
private val ErpColors = lightColorScheme(
    primary        = Color(0xFFF56624),
    onPrimary      = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFFEFDC),
    onPrimaryContainer = Color(0xFF17211B),
    background     = Color(0xFFF3F6F1),
    onBackground   = Color(0xFF17211B),
    surface        = Color(0xFFFFFDF7),
    onSurface      = Color(0xFF17211B),
    surfaceVariant = Color(0xFFDCE4DD),
    onSurfaceVariant = Color(0xFF68756D),
    surfaceContainerLow = Color(0xFFF3F6F1),
    surfaceContainerLowest = Color(0xFFFFFDF7),
    surfaceContainer = Color(0xFFF3F6F1),
    surfaceContainerHigh = Color(0xFFE8EEE7),
    surfaceContainerHighest = Color(0xFFDCE4DD),
    secondary      = Color(0xFFC64E0D),
    onSecondary    = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFFFEFDC),
    onSecondaryContainer = Color(0xFF17211B),
    outline        = Color(0xFF68756D),
    outlineVariant = Color(0xFFDCE4DD),
    tertiary       = Color(0xFF68756D),
    onTertiary     = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFDCE4DD),
    onTertiaryContainer = Color(0xFF17211B),
)

/**
 * Only seven text styles are set. Display, headline, labelMedium and labelSmall keep their
 * Material defaults. Line height runs 5 to 6 sp above the font size: for example, titleLarge is 19
 * sp with a 25 sp line, and bodySmall is 11 sp with a 16 sp line.
 */
private val ErpTypography = Typography(
    titleLarge   = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp),
    titleMedium  = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp),
    titleSmall   = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp),
    bodyLarge    = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodyMedium   = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall    = TextStyle(fontSize = 11.sp, lineHeight = 16.sp),
    labelLarge   = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
)

@Composable
fun RenveDexTheme(content: @Composable () -> Unit) {
    // Each call passes the same scheme and type scale, whatever the system dark mode setting. No
    // shapes argument is given, so shapes stay at the Material defaults.
    MaterialTheme(
        colorScheme = ErpColors,
        typography = ErpTypography,
        content = content
    )
}
