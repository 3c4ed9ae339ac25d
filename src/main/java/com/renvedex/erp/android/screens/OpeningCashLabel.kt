/*
 * Shows the bootstrap opening cash as a muted caption over a bold value in a column.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.designsystem.retailMuted
import org.json.JSONObject

internal class OpeningCashLabel(private val bootstrap: JSONObject): @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text("OPENING CASH", color = retailMuted, style = MaterialTheme.typography.labelSmall)
            // opt yields the raw value, or null when the key is absent, and money turns it into
            // the displayed text.
            Text(money(bootstrap.opt("openingCash")), fontWeight = FontWeight.Bold)
    }
}
