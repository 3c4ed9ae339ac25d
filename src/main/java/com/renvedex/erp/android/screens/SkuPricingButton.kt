/*
 * Text button that shows pricing for a SKU by storing it in pricing and clearing any offer
 * pricing.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
private fun SkuPricingButton(sku: JSONObject, pricing: MutableState<JSONObject?>, offerPricing: MutableState<JSONObject?>) {
    TextButton(onClick = {
        pricing.value = sku
        offerPricing.value = null
    }) { Text("Pricing") }
}
