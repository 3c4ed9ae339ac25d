/*
 * Shows four labelled customer balances taken from three nullable JSON objects, any of which may
 * be absent.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable internal fun ColumnScope.CustomerOverviewPanel(overview: JSONObject?, credit: JSONObject?, advance: JSONObject?) {
    CustomerValue("Refunds", money(overview?.opt("refunds")))
    // A null overview and a blank reward text both show the same placeholder.
    CustomerValue("Reward balance", overview?.let { customerText(it, "rewardBalance") }?.takeIf { it.isNotBlank() } ?: "Not available")
    CustomerValue("Credit outstanding", money(credit?.opt("outstandingRemaining")))
    CustomerValue("Advance balance", money(advance?.opt("balance")))
}
