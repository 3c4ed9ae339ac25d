/*
 * Shows a receipt line's label as plain text inside a row.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.InventoryReceiptLineLabel(label: String) {
    Text(label)
}
