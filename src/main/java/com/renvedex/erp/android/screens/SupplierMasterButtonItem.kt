/*
 * Renders a Supplier master button inside a lazy list item. Tapping it only sets the shared flag
 * to true; this button never clears it.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.SupplierMasterButtonItem(
    supplierMaster: MutableState<Boolean>
) {
    TextButton(
        onClick = { supplierMaster.value = true },
        content = { Text("Supplier master") }
    )
}
