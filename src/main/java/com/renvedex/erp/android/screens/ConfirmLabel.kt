/*
 * Supplies a row-scoped label whose caption tracks a shared sending flag.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConfirmLabel(private val sending: MutableState<Boolean>): @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading sending.value here recomposes the label whenever the flag flips.
        Text(if (sending.value) "Closing…" else "Confirm & end shift")
    }
}
