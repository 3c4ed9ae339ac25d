/*
 * Stores the given row in the reversing state, replacing any earlier row, so readers of that state
 * see it.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetReversing(private val reversing: MutableState<JSONObject?>) : (JSONObject) -> Unit {
    override operator fun invoke(row: JSONObject) {
        reversing.value = row
    }
}
