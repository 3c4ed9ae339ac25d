/*
 * Shows three equal-width panels counting all customers, those flagged active and those with
 * credit enabled, followed by a muted caption; the counts are recomputed from the caller's list on
 * each recomposition.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.retailMuted

import org.json.JSONObject

@Composable
private fun LazyItemScope.CustomersStatsRow(customers: MutableState<List<JSONObject>>, loaded: MutableState<Boolean>) {
    val total = customers.value.size
    // A customer without the key counts as not active, because optBoolean then returns false.
    val active = customers.value.count { it.optBoolean("active") }
    val credit = customers.value.count { it.optBoolean("creditEnabled") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) splits the row evenly among the three panels; until loaded is true each shows
        // a dash instead of its count, so an empty list before loading does not read as zero.
        listOf("Total" to total, "Active" to active, "Credit enabled" to credit).forEach { (label, value) ->
            Panel(Modifier.weight(1f)) { Text(label, style = MaterialTheme.typography.labelMedium); Text(if (loaded.value) value.toString() else "—", style = MaterialTheme.typography.titleLarge) }
        }
    }
    Text("Billing history · POS", color = retailMuted, style = MaterialTheme.typography.bodySmall)
}
