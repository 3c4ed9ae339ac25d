/*
 * Wraps the report notes panel in a design-system Panel so the notes can sit as a single item in a
 * lazy list.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

internal class ReportNotesItem(private val data: JSONObject) {
    @Composable
    fun LazyItemScope.Content() {
        Panel {
            with(ReportNotesPanel(data)) { Content() }
        }
    }
}
