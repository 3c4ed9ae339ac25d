/*
 * Renders the pager row of the purchase ledger list. It reads the current page, the totalPages
 * field of the ledger JSON and the busy flag, then passes them to CustomerPager along with a
 * callback that writes the chosen page into the page state. The pager is enabled only while busy
 * is false. optInt gives 0 for totalPages when the field is missing or not numeric.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

private class PurchaseLedgerPagerItem(
    private val value: JSONObject,
    private val page: MutableIntState,
    private val busy: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer?,
        changed: Int,
    ) {
        // Changed 0x10 on a skipping composer skips; changed 0x11 always runs, because 0x11 masked
        // by 0x11 is not 0x10.
        if ((changed and 0x11) != 0x10 || !composer!!.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1105840677,
                    changed,
                    -1,
                    "com.renvedex.erp.android.screens.PurchaseLedgerScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PurchaseLedgerScreen.kt:72)",
                )
            }
            // Page 3, a totalPages of 5 and busy false give CustomerPager(3, 5, true, change).
            val currentPage = page.intValue
            val totalPages = value.optInt("totalPages")
            val enabled = !busy.value
            composer!!.startReplaceGroup(-614725124)
            // The page setter is remembered once for the lifetime of this item.
            var onPage = composer.rememberedValue()
            // The callback is built only while the slot is still empty, and it keeps the page
            // state seen on that first run.
            if (onPage === Composer.Companion.Empty) {
                onPage = { newPage: Int -> page.intValue = newPage }
                composer.updateRememberedValue(onPage)
            }
            composer.endReplaceGroup()
            val change = onPage as (Int) -> Unit
            val pager: @Composable () -> Unit = { CustomerPager(currentPage, totalPages, enabled, change) }
            (pager as (Composer, Int) -> Unit)(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
