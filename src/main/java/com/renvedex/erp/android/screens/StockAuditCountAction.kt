/*
 * Callable that, when invoked, writes its batch line into the shared counting state, marking that
 * line as the one being counted.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class StockAuditCountAction(
    private val line: JSONObject,
    private val countingState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        @Suppress("AssignedValueIsNeverRead") countingState.setValue(line)
    }
}

private fun MutableState<JSONObject?>.setValue(value: JSONObject) {
    this.value = value
}
