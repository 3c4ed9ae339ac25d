/*
 * Renders the one text line shown when the adjustment list has no rows, picking the wording from
 * the three filter states.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StockAdjustmentsEmptyItem(
    private val query: MutableState<String>,
    private val status: MutableState<String>,
    private val type: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // isBlank also treats whitespace-only text as empty, so a query of "  " with empty status
        // and type still shows the first-run message rather than "No matching adjustments."
        Text(
            if (query.value.isBlank() && status.value.isBlank() && type.value.isBlank()) {
                "No adjustments yet. Create a request when physical stock differs."
            } else {
                "No matching adjustments."
            },
        )
    }

}
