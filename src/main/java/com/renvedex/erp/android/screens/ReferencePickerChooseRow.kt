/*
 * A zero-argument callback that hands one fixed JSON row to the choose function each time it is
 * invoked.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

internal class ReferencePickerChooseRow(
    private val choose: (JSONObject) -> Unit,
    private val row: JSONObject
) : () -> Unit {
    override fun invoke() {
        choose(row)
    }
}
