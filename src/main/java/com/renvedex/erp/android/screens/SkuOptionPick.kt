/*
 * Applies a chosen SKU option by storing it as the selected SKU, then clears the search text and
 * the option list so no stale suggestions stay shown.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import org.json.JSONObject

private class SkuOptionPick(
    private val skuState: MutableState<JSONObject?>,
    private val skuQuery: MutableState<String>,
    private val skuOptions: MutableState<List<JSONObject>>,
    private val option: JSONObject,
) : () -> Unit {
    override fun invoke() { skuState.value = option; skuQuery.value = ""; skuOptions.value = emptyList() }
}
