package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Stores the given row in the resolve state, replacing any earlier row.
 */
internal fun resolve(row: JSONObject, resolve: MutableState<JSONObject?>) {
    resolve.value = row
}
