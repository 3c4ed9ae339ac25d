/*
 * Click handler that sets the shared action state to this batch paired with "correction",
 * overwriting any earlier pair.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.json.JSONObject

internal class CorrectionAction(
    private val batch: JSONObject,
    private val action: MutableState<Pair<JSONObject, String>?>
) : Function0<Unit> {
    override fun invoke() {
        action.value = batch to "correction"
    }
}
