package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Lists every report warning under a heading; a missing "warnings" array lists none.
 */
internal class ReportNotesPanel(private val data: JSONObject) {
    @Composable
    fun ColumnScope.Content() {
        Text("Report notes", style = MaterialTheme.typography.titleSmall)
        data.optJSONArray("warnings")?.tradeObjectsOrStrings().orEmpty().forEach {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
    }
}
