/*
 * Holds a choose function and one row, and when invoked passes that row to choose; the item
 * content uses it as the ErpButton click.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

internal class ReferencePickerChooseRowButton(
    private val choose: (JSONObject) -> Unit,
    private val row: JSONObject
) : () -> Unit {
    override fun invoke() {
        choose(row)
    }
}
