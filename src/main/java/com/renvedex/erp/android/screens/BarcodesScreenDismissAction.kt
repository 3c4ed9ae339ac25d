/*
 * Stores the given row in the dismiss state, replacing any earlier row.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun dismiss(row: JSONObject, dismiss: MutableState<JSONObject?>) {
    dismiss.value = row
}
