/*
 * Shows the Supplier choice over supplierChoices, with supplierId as the current value, enabled
 * only while busy is false.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
internal fun SupplierChoiceContent(
    supplierChoices: List<Pair<String, String>>,
    supplierId: MutableState<String>,
    busy: MutableState<Boolean>,
    page: MutableIntState,
) {
    CustomerChoice(
        "Supplier",
        supplierId.value,
        supplierChoices,
        !busy.value,
        { value ->
            supplierId.value = value
            // Each newly picked supplier sends paging back to page 0.
            page.intValue = 0
        },
    )
}
