/*
 * A no-argument callback that stores its row in the shared selection state, replacing any earlier
 * selection.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class SelectRowAction(
    private val row: JSONObject,
    private val selected: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        selected.value = row
    }
}
