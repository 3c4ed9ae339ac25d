/*
 * Draws one SKU search result per list index as a full-width button. Tapping it stores that SKU as
 * the selection and clears the query and options, the same three states that SelectedSkuRow's
 * Clear button resets.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Serves as a lazy-list item callback: the list passes each index, which must lie within items.
 */
private class SkuItemsContent(
    private val items: List<JSONObject>,
    private val skuState: MutableState<JSONObject?>,
    private val skuQueryState: MutableState<String>,
    private val skuOptionsState: MutableState<List<JSONObject>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val sku = items[index]
            OutlinedButton(
                {
                    // Pick this SKU and close the search results
                    skuState.value = sku
                    skuQueryState.value = ""
                    // Clearing the options closes the result list once a choice is made.
                    skuOptionsState.value = emptyList()
                },
                Modifier.fillMaxWidth()
            ) {
                Text("${sku.customerText("productName")} · ${sku.customerText("skuCode")}")
            }
        }
    }
}
