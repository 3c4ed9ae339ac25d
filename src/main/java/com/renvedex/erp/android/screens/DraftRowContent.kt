/*
 * Renders one saved receipt draft: its supplier, invoice, line counts and last-update time, plus
 * Resume and Delete buttons that pass control outward through a callback and a shared state
 * holder.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

import org.json.JSONObject

@Composable
internal fun ColumnScope.DraftRowContent(
    draft: JSONObject,
    resume: (String) -> Unit,
    pendingId: String?,
    deleting: MutableState<JSONObject?>
) {
    Text(customerText(draft, "supplier").ifBlank { "New supplier receipt" }, fontWeight = FontWeight.Bold)
    Text("Invoice: ${customerText(draft, "invoice").ifBlank { "—" }}")
    // optInt yields 0 for a missing key, so a draft without counts reads "0 lines · 0 incomplete".
    Text("${draft.optInt("lineCount")} lines · ${draft.optInt("incompleteCount")} incomplete")
    Text(formatTimestamp(customerText(draft, "updatedAt")), style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // While a draft is pending, only that draft can be resumed and none can be deleted.
        TextButton(onClick = { resume(draft.getString("id")) }, enabled = pendingId == null || pendingId == draft.getString("id"), content = { Text("Resume") })
        // Delete removes nothing here; it only stores this draft in the shared holder for code
        // outside this function to act on.
        TextButton(onClick = { deleting.value = draft }, enabled = pendingId == null, content = { Text("Delete") })
    }
}
