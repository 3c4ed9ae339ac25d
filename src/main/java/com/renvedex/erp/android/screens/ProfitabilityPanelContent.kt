package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Product profitability panel: costs beside sales, with a note when net
 * profit is not available.
 */
internal class ProfitabilityPanelContent(
    private val data: JSONObject?,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Profitability", style = MaterialTheme.typography.titleMedium)
        val kpis = data?.optJSONObject("kpis")
        // A missing kpis object still renders every row, each through money with a null value.
        CustomerValue("Purchase cost", money(kpis?.opt("purchaseCost")))
        CustomerValue("Gross profit", money(kpis?.opt("grossProfit")))
        // Net profit only when the API marks it available; never synthesized here.
        val net =
            if (kpis?.optBoolean("netProfitAvailable") == true) {
                // The null check above makes kpis non-null here, so no safe call is needed.
                money(kpis.opt("netProfit"))
            } else {
                "Not available"
            }
        CustomerValue("Net profit", net)
        // A missing or null margin shows a dash; any present value, including zero, gets a percent
        // sign appended as is.
        CustomerValue("Margin", kpis?.opt("marginPercent")?.takeUnless { it == JSONObject.NULL }?.toString()?.let { "$it%" } ?: "—")
    }
}
