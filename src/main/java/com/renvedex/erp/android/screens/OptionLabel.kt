/*
 * Draws one SKU option as a single text line that joins product name, SKU code and variant name
 * with middle dots, for example "Shirt · S-1 · Blue".
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class OptionLabel(private val option: JSONObject) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text("${option.customerText("productName")} · ${option.customerText("skuCode")} · ${option.customerText("variantName")}")
}
