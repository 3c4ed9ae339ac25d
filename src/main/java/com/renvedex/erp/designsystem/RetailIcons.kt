/*
 * Builds a fixed set of named outline ImageVectors. Each public property passes a name and an SVG
 * path string to one private builder, so every icon gets the same viewport and stroke settings.
 * The properties are plain vals, so each path string is parsed once, when RetailIcons is first
 * accessed, and not on each recomposition.
 */
package com.renvedex.erp.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Outline icons drawn from inline SVG path data on a 24x24 viewport,
 * with a 1.5 round stroke and no fill.
 */
object RetailIcons {
    /**
     * The size and viewport are both 24, so one path unit equals one dp. Any change to the stroke
     * width, cap, join or colour here changes every icon at once.
     */
    private fun outline(name: String, commands: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathParser().parsePathString(commands).toNodes(),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            .build()

    val operations: ImageVector = outline("Operations",
        "M12 2 L3 7 L3 17 L12 22 L21 17 L21 7 Z M3 7 L12 12 L21 7 M12 12 L12 22 M7.5 4.5 L16.5 9.5")

    val ocr: ImageVector = outline("OCR",
        "M6 2 L14 2 L19 7 L19 22 L6 22 Z M14 2 L14 7 L19 7 M9 11 L16 11 M9 15 L16 15 M9 19 L14 19")

    val insights: ImageVector = outline("Insights",
        "M3 21 L3 14 L7 14 L7 21 Z M10 21 L10 8 L14 8 L14 21 Z M17 21 L17 3 L21 3 L21 21 Z")

    val messaging: ImageVector = outline("Messaging",
        "M4 3 L20 3 Q22 3 22 5 L22 17 Q22 19 20 19 L8 19 L3 23 L3 5 Q3 3 4 3 M7 8 L18 8 M7 12 L14 12")

    /**
     * The head comes from two arcs of radius 3, from (13,6) to (7,6) and back again. Together they
     * close into a full circle centred at (10,6). The shoulders are a closed body shape, and the
     * two open curves on the right add a second figure behind it.
     */
    val people: ImageVector = outline("People",
        "M13 6 A3 3 0 1 1 7 6 A3 3 0 1 1 13 6 M3 21 L3 17 Q3 12 10 12 Q17 12 17 17 L17 21 Z M17 3 Q23 6 17 9 M20 13 Q23 14 23 18 L23 21")

    /**
     * This is the same head technique as people, with the circle centred at (12,6). The side
     * figures mirror each other about x = 12. Their curve control points sit at x 0 and x 24, at
     * the viewport edges, while their endpoints stay at x 5 and x 19.
     */
    val employees: ImageVector = outline("Employees",
        "M15 6 A3 3 0 1 1 9 6 A3 3 0 1 1 15 6 M6 20 L6 17 Q6 12 12 12 Q18 12 18 17 L18 20 Z M5 5 Q0 7 5 10 M3 13 Q1 14 1 18 L1 20 M19 5 Q24 7 19 10 M21 13 Q23 14 23 18 L23 20")
}
