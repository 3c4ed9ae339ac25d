/*
 * Shows a SKU string as plain text inside a row.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.SkuLabel(sku: String) {
    Text(sku)
}
