/*
 * Shows a correction-request button only when the user may request, storing the CORRECTION
 * operation with its row in shared state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.Pair

import org.json.JSONObject

@Composable
internal fun CorrectionButton(
    row: JSONObject,
    canRequest: Boolean,
    operation: MutableState<Pair<String, JSONObject>?>,
) {
    if (canRequest) {
        TextButton(onClick = { operation.value = "CORRECTION" to row }) {
            correctionLabel()
        }
    }
}
