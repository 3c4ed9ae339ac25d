/*
 * Stores the given row in the editor state, replacing any earlier row, so readers of that state
 * see it.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetEditor(private val editor: MutableState<JSONObject?>) : (JSONObject) -> Unit {
    override operator fun invoke(row: JSONObject) {
        editor.value = row
    }
}
