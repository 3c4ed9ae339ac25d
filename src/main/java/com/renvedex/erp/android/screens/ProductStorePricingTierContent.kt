/*
 * Renders one pricing tier as editable MRP and discount entries plus a disabled computed rate,
 * writing each edit back into the shared tiers list at this tier's index; editing needs maySave
 * and not busy.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renvedex.erp.designsystem.Entry

@Composable
internal fun ColumnScope.ProductStorePricingTierContent(
    tier: Pair<String, String>,
    index: Int,
    maySave: Boolean,
    tiers: SnapshotStateList<Pair<String, String>>,
    busyState: MutableState<Boolean>,
) {
    val busy by busyState

    // Keyed on index and tier so the lambda captures the current pair; a stale capture would
    // overwrite the discount with an old value.
    val onMrpChange = remember<(String) -> Unit>(index, tier) {
        { tiers[index] = it to tier.second }
    }
    Entry("MRP", tier.first, onMrpChange, enabled = !busy && maySave)

    val onDiscountChange = remember<(String) -> Unit>(index, tier) {
        { tiers[index] = tier.first to it }
    }
    Entry("Discount %", tier.second, onDiscountChange, enabled = !busy && maySave)

    // Read-only rate derived from MRP and discount; blank when the inputs don't parse.
    val rate = runCatching { productRate(tier.first, tier.second).toPlainString() }.getOrDefault("")
    // No-op handler, as the rate entry is disabled.
    val onRateChange = remember<(String) -> Unit> { { } }
    Entry("Rate", rate, onRateChange, enabled = false)

    if (maySave) {
        // removeAt shifts later tiers down one index, so their keyed callbacks rebuild on
        // recomposition.
        val onRemove = remember<() -> Unit>(index) {
            { tiers.removeAt(index) }
        }
        TextButton(onClick = onRemove, enabled = !busy) {
            Text("Remove")
        }
    }
}
