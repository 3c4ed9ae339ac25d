/*
 * Offers an overtime request for rows with extra minutes; clicking stores the OT operation with
 * its row.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.Pair

import org.json.JSONObject

@Composable
internal fun OvertimeButton(
    row: JSONObject,
    canRequest: Boolean,
    operation: MutableState<Pair<String, JSONObject>?>,
) {
    // A missing extra_minutes counts as 0.0, so no button shows; 15 would show one.
    if (canRequest && row.optDouble("extra_minutes", 0.0) > 0.0) {
        TextButton(onClick = { operation.value = "OT" to row }) {
            overtimeLabel()
        }
    }
}
