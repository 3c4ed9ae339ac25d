/*
 * Draws the lazy list item at a given index by passing the JSONObject at that position to
 * LedgerRow. Change bits for the scope and index decide whether the row runs inside a replace
 * group, traced when tracing is on, or whether the whole group is skipped.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

class LedgerItemContent(
    private val items: List<JSONObject>,
) : Function4<LazyItemScope?, Int, Composer?, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope?,
        index: Int,
        composer: Composer?,
        changed: Int,
    ) {
        sourceInformation(composer!!, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits the caller left unset are filled in from the composer: 0x4 or 0x2 for the scope,
        // and 0x20 or 0x10 for the index.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // With changed 0 and both arguments unchanged, dirty is 0x12, which does not match 0x92,
        // so the row still runs.
        if (((dirty and 0x93) != 0x92) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws if index is outside items.
            val item = items.get(index)
            composer.startReplaceGroup(902074758)
            val row: @Composable () -> Unit = { LedgerRow(item) }
            (row as (Composer, Int) -> Unit)(composer, 0x0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
