/*
 * Renders one JSON row from a list by index as a panel showing its barcode value, source,
 * occurrence count and last-seen time. Resolve and Dismiss buttons appear only when the permission
 * set contains BARCODE_QUEUE_RESOLVE. The buttons take no action on the row themselves. Each one
 * stores the row in one of two shared nullable states, and the caller watches those states to act
 * on the chosen row.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

internal class BarcodesPanelItem(
    private val items: List<JSONObject>,
    private val permissions: Set<String>,
    private val resolve: MutableState<JSONObject?>,
    private val dismiss: MutableState<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Panel {
            Text(
                text = customerText(row, "barcodeValue"),
                fontWeight = FontWeight.Bold,
            )
            CustomerValue("Source", customerText(row, "sourceContext").human())
            // optInt gives 0 when the key is missing or not numeric, so such a row shows "0".
            CustomerValue("Seen", row.optInt("occurrenceCount").toString())
            CustomerValue("Last seen", customerText(row, "lastSeenAt").formatTimestamp())
            // Without this permission the panel is read-only and neither shared state can be set
            // from it.
            if ("BARCODE_QUEUE_RESOLVE" in permissions) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = { resolve.value = row },
                        content = { Text("Resolve") },
                    )
                    TextButton(
                        onClick = { dismiss.value = row },
                        content = { Text("Dismiss") },
                    )
                }
            }
        }
    }
}
