/*
 * Shows the bootstrap terminal code as a muted caption over a bold value in a column.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.designsystem.retailMuted
import org.json.JSONObject

internal class TerminalCodeLabel(private val bootstrap: JSONObject): @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text("TERMINAL", color = retailMuted, style = MaterialTheme.typography.labelSmall)
            // optString returns an empty string when terminalCode is missing, so the value line
            // renders blank instead of failing.
            Text(bootstrap.optString("terminalCode"), fontWeight = FontWeight.Bold)
    }
}
