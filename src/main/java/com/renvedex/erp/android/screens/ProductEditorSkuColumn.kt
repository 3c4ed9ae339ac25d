/*
 * Shows one SKU card in the product editor: its code, a variant label, MRP and selling price, the
 * active state and permission-gated actions. No button does work itself. Each one writes this SKU
 * into caller-owned state (pricing, selectedSku with skuEditor, or lifecycle) so that code reading
 * that state can react. The busy, refsBusy and refsError states only decide which buttons are
 * enabled.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import org.json.JSONObject

internal class ProductEditorSkuColumn(
    private val sku: JSONObject,
    private val permissions: Set<String>,
    private val pricing: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val selectedSku: MutableState<JSONObject?>,
    private val skuEditor: MutableState<Boolean>,
    private val refsBusy: MutableState<Boolean>,
    private val refsError: MutableState<String?>,
    private val lifecycle: MutableState<JSONObject?>,
) {
    @Composable operator fun invoke(panel: ColumnScope) {
        Text(customerText(sku, "skuCode"), style = MaterialTheme.typography.titleMedium)
        // If variantName is empty or whitespace-only, ifBlank shows inventoryCode instead.
        Text(customerText(sku, "variantName").ifBlank { customerText(sku, "inventoryCode") })
        CustomerValue("MRP", money(sku.opt("mrp"))); CustomerValue("Selling", money(sku.opt("sellingPrice")))
        Text(if (sku.optBoolean("active")) "Active" else "Inactive")
        // Pricing is offered only for active SKUs. Without the pricing view permission the button
        // is hidden rather than disabled.
        if ("INVENTORY_STORE_PRICING_VIEW" in permissions) OutlinedButton({ pricing.value = sku }, enabled = !busy.value && sku.optBoolean("active")) { Text("Manage pricing") }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Edit needs four things: an active SKU, no screen-wide operation running, and
            // reference data that has finished loading without error. For example, with refsBusy
            // false and refsError null but busy true, Edit stays disabled.
            if ("PRODUCT_UPDATE" in permissions) TextButton(
                { selectedSku.value = sku; skuEditor.value = true },
                enabled = !busy.value && sku.optBoolean("active") && !refsBusy.value && refsError.value == null,
            ) { Text("Edit") }
            // One button covers both Deactivate and Reactivate, and its label follows the active
            // flag. Unlike Edit and pricing, it stays enabled for inactive SKUs.
            if ("PRODUCT_DEACTIVATE" in permissions) TextButton({ lifecycle.value = sku }, enabled = !busy.value) {
                Text(if (sku.optBoolean("active")) "Deactivate" else "Reactivate")
            }
        }
    }
}
