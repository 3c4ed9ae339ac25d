package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Lazy-list item body for the inventory summary tiles; the first row appears only with stock
 * access, while the second row is always laid out even if both of its tiles are hidden.
 */
internal class StockSummaryRow(private val canStock: Boolean, private val stockSummary: MutableState<JSONObject?>, private val receipts: MutableState<Boolean>, private val filter: MutableState<String>, private val query: MutableState<String>, private val page: MutableIntState, private val canReceipts: Boolean, private val receiptCount: MutableState<String?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip recomposition when the inputs are unchanged and the composer allows it
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(319924977, changed, -1, "com.renvedex.erp.android.screens.InventoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (InventoryScreen.kt:105)")
            }
            composer.startReplaceGroup(-336555968)
            // Without stock access the whole first row and its trailing spacer are skipped, so the
            // second row moves up to the top.
            if (canStock) {
                val modifier = Modifier
                val horizontalArrangement = Arrangement.spacedBy(8f.dp) as Arrangement.Horizontal
                val verticalAlignment = Alignment.Companion.Top
                sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)98@4939L58,99@5002L130:Row.kt#2w3rfo")
                val measurePolicy = rowMeasurePolicy(horizontalArrangement, verticalAlignment, composer, 6)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh")
                val compositeKeyHash = composer.compoundKeyHash
                val localMap = composer.currentCompositionLocalMap
                val materialized = composer.materializeModifier(modifier)
                val factory = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (!(composer.applier is Applier<*>)) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                val updater = Updater<ComposeUiNode>(composer)
                val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                updater.set(measurePolicy, setMeasurePolicy)
                val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                updater.set(localMap, setLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The composite key hash is written to the node only on insertion or when it
                // differs from the remembered one, which avoids a node update on each
                // recomposition.
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                val setModifier = ComposeUiNode.SetModifier
                updater.set(materialized, setModifier)
                sourceInformationMarkerStart(composer, -407918630, "C100@5047L9:Row.kt#2w3rfo")
                val rowScope = RowScopeInstance
                val stock = readStockSummary(stockSummary)
                // A missing summary or field goes to stockNumber as null, and that function
                // decides the placeholder text.
                val summary = stockNumber(if (stock != null) stock.opt("totalAvailable") else null)
                composer.startReplaceGroup(1845191514)
                var availableClick = composer.rememberedValue()
                if (availableClick === Composer.Companion.Empty) {
                    // Clears the receipts view with no filter argument, which shows the plain
                    // stock list.
                    val lambda = { switchView(receipts, filter, query, page, false) }
                    composer.updateRememberedValue(lambda)
                    availableClick = lambda
                }
                val onAvailableClick = (availableClick as Function0<Unit?>)
                composer.endReplaceGroup()
                // Each tile gets weight 1f, so the tiles in a row split its width equally; with 8
                // dp spacing and two tiles, each takes half of the width left after the gap.
                InventoryMetric("Available stock", summary, with(rowScope) { Modifier.weight(1f) }, onAvailableClick, composer, 3078)
                val stock2 = readStockSummary(stockSummary)
                // A missing summary or field shows an em dash instead of a blank tile.
                val activeBatches = (if (stock2 != null) customerText(stock2, "activeBatches") else null) ?: "\u2014"
                composer.startReplaceGroup(1845196428)
                var activeClick = composer.rememberedValue()
                if (activeClick === Composer.Companion.Empty) {
                    // Same stock view as "Available stock" but with the "active-batches" filter;
                    // each tile passes its own filter key.
                    val lambda = { switchView(receipts, filter, query, page, false, "active-batches") }
                    composer.updateRememberedValue(lambda)
                    activeClick = lambda
                }
                val onActiveClick = (activeClick as Function0<Unit?>)
                composer.endReplaceGroup()
                InventoryMetric("Active batches", activeBatches, with(rowScope) { Modifier.weight(1f) }, onActiveClick, composer, 3078)
                // These end markers close, from the inside out, the markers started for the row
                // content, the reusable node, the layout and the row; their count and order must
                // match the starts.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // The spacer sits inside the stock-only group, so with no stock access no gap is
                // left above the second row.
                Spacer(Modifier.height(8f.dp), composer, 6)
            }
            composer.endReplaceGroup()
            val modifier2 = Modifier
            val horizontalArrangement2 = Arrangement.spacedBy(8f.dp) as Arrangement.Horizontal
            sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)98@4939L58,99@5002L130:Row.kt#2w3rfo")
            val measurePolicy2 = rowMeasurePolicy(horizontalArrangement2, Alignment.Companion.Top, composer, 6)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh")
            val compositeKeyHash2 = composer.compoundKeyHash
            val localMap2 = composer.currentCompositionLocalMap
            val materialized2 = composer.materializeModifier(modifier2)
            val factory2 = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (!(composer.applier is Applier<*>)) {
                invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory2)
            } else {
                composer.useNode()
            }
            val updater2 = Updater<ComposeUiNode>(composer)
            val setMeasurePolicy2 = ComposeUiNode.SetMeasurePolicy
            updater2.set(measurePolicy2, setMeasurePolicy2)
            val setLocals2 = ComposeUiNode.SetResolvedCompositionLocals
            updater2.set(localMap2, setLocals2)
            val setCompositeKeyHash2 = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash2) {
                composer.updateRememberedValue(compositeKeyHash2)
                composer.apply(compositeKeyHash2, setCompositeKeyHash2)
            }
            val setModifier2 = ComposeUiNode.SetModifier
            updater2.set(materialized2, setModifier2)
            sourceInformationMarkerStart(composer, -407918630, "C100@5047L9:Row.kt#2w3rfo")
            val rowScope2 = RowScopeInstance
            // Each tile's group has its own key, so switching canStock or canReceipts does not
            // shift the remembered click lambdas of the other tile.
            composer.startReplaceGroup(1845203725)
            if (canStock) {
                val stock3 = readStockSummary(stockSummary)
                val nearExpiry = (if (stock3 != null) customerText(stock3, "nearExpiryBatches") else null) ?: "\u2014"
                composer.startReplaceGroup(1845207817)
                var nearExpiryClick = composer.rememberedValue()
                if (nearExpiryClick === Composer.Companion.Empty) {
                    // The tile label promises a 30-day window, but only the "near-expiry" key is
                    // sent; the window length comes from elsewhere.
                    val lambda = { switchView(receipts, filter, query, page, false, "near-expiry") }
                    composer.updateRememberedValue(lambda)
                    nearExpiryClick = lambda
                }
                val onNearExpiryClick = (nearExpiryClick as Function0<Unit?>)
                composer.endReplaceGroup()
                InventoryMetric("Near expiry · 30 days", nearExpiry, with(rowScope2) { Modifier.weight(1f) }, onNearExpiryClick, composer, 3078)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1845209712)
            if (canReceipts) {
                // A null receipt count, for example before it loads, shows an em dash.
                val count = readReceiptCount(receiptCount) ?: "\u2014"
                composer.startReplaceGroup(1845212409)
                var receiptsClick = composer.rememberedValue()
                if (receiptsClick === Composer.Companion.Empty) {
                    // True switches to the receipts view; the other tiles pass false to stay on
                    // stock.
                    val lambda = { switchView(receipts, filter, query, page, true) }
                    composer.updateRememberedValue(lambda)
                    receiptsClick = lambda
                }
                val onReceiptsClick = (receiptsClick as Function0<Unit?>)
                composer.endReplaceGroup()
                InventoryMetric("Receipts", count, with(rowScope2) { Modifier.weight(1f) }, onReceiptsClick, composer, 3078)
            }
            composer.endReplaceGroup()
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        } else {
            composer.skipToGroupEnd()
            return
        }
    }
}
