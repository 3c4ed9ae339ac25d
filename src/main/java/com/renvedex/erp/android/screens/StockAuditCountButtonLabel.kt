/*
 * Composable label for a batch line's count button: "Count batch" while countedQuantity is absent
 * or JSON null, otherwise "Edit count".
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class StockAuditCountButtonLabel(
    private val line: JSONObject,
) {
    @Composable
    operator fun RowScope.invoke() = Text(if (line.isNull("countedQuantity")) "Count batch" else "Edit count")
}
