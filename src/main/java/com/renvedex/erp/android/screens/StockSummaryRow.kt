/*
 * Lays out inventory summary tiles in a lazy list item, in up to two rows gated by canStock and
 * canReceipts. Each tile reads its value from the shared stock summary or receipt count state and
 * shows an em dash when the value is missing. On click, each tile calls switchView with the shared
 * receipts, filter, query and page state, plus an optional view key. invoke only runs Tiles in the
 * given composer.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class StockSummaryRow(private val canStock: Boolean, private val stockSummary: MutableState<JSONObject?>, private val receipts: MutableState<Boolean>, private val filter: MutableState<String>, private val query: MutableState<String>, private val page: MutableIntState, private val canReceipts: Boolean, private val receiptCount: MutableState<String?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Ignores itemScope and changed and always composes Tiles, with no skip check.
     */
    override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        val tiles: @Composable () -> Unit = { Tiles() }
        (tiles as (Composer, Int) -> Unit)(composer, 0)
    }

    @Composable
    private fun Tiles() {
            // When canStock is false, the first row and its spacer are omitted, so the second row
            // holds only the receipts tile, or nothing if canReceipts is also false.
            if (canStock) {
                Row(horizontalArrangement = Arrangement.spacedBy(8f.dp), verticalAlignment = Alignment.Top) {
                val stock = readStockSummary(stockSummary)
                // A null summary passes null to stockNumber, which formats the shown value.
                val summary = stockNumber(if (stock != null) stock.opt("totalAvailable") else null)
                // remember has no keys, so the lambda is created once for this position and
                // captures the constructor's state holders.
                val onAvailableClick = remember { { switchView(receipts, filter, query, page, false) } }
                InventoryMetric("Available stock", summary, Modifier.weight(1f), onAvailableClick)
                val activeSummary = readStockSummary(stockSummary)
                val activeBatches = (if (activeSummary != null) customerText(activeSummary, "activeBatches") else null) ?: "\u2014"
                // This is the same call as the available tile, with the extra key
                // "active-batches".
                val onActiveClick = remember { { switchView(receipts, filter, query, page, false, "active-batches") } }
                InventoryMetric("Active batches", activeBatches, Modifier.weight(1f), onActiveClick)
                }
                Spacer(Modifier.height(8f.dp))
            }
            // Each tile has weight 1f, so the tiles split the row width equally, and a single tile
            // fills the row.
            Row(horizontalArrangement = Arrangement.spacedBy(8f.dp), verticalAlignment = Alignment.Top) {
            if (canStock) {
                val expirySummary = readStockSummary(stockSummary)
                val nearExpiry = (if (expirySummary != null) customerText(expirySummary, "nearExpiryBatches") else null) ?: "\u2014"
                val onNearExpiryClick = remember { { switchView(receipts, filter, query, page, false, "near-expiry") } }
                InventoryMetric("Near expiry · 30 days", nearExpiry, Modifier.weight(1f), onNearExpiryClick)
            }
            if (canReceipts) {
                val count = readReceiptCount(receiptCount) ?: "\u2014"
                // This is the only tile that passes true as the fifth argument to switchView.
                val onReceiptsClick = remember { { switchView(receipts, filter, query, page, true) } }
                InventoryMetric("Receipts", count, Modifier.weight(1f), onReceiptsClick)
            }
            }
    }
}
