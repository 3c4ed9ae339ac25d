/*
 * Invoking it stores this row paired with false in the shared decision state, the opposite flag to
 * the approve callback.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import kotlin.Pair

import org.json.JSONObject

private class StockAdjustmentsRejectDecision(
    private val row: JSONObject,
    private val decision: MutableState<Pair<JSONObject, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        decision.value = row to false
    }
}
