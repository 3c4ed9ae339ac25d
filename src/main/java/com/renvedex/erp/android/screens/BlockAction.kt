/*
 * Click handler that stores the batch paired with the opposite of the blocked flag, so a blocked
 * batch requests "unblock".
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.json.JSONObject

internal class BlockAction(
    private val batch: JSONObject,
    private val blocked: Boolean,
    private val action: MutableState<Pair<JSONObject, String>?>
) : Function0<Unit> {
    override fun invoke() {
        action.value = batch to (if (blocked) "unblock" else "block")
    }
}
