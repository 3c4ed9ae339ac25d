/*
 * A composable that wraps a fixed label string and draws it as 10 sp text capped at one line.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class SalesDashboardLabel(
    private val label: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            label,
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}
