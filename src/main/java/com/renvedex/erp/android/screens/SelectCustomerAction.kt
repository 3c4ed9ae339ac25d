/*
 * Selects a customer as a plain no-argument function, so an instance can be passed directly as a
 * click handler.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Suppress("FunctionName")
internal class SelectCustomerAction(
    private val customer: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val search: MutableState<String>,
    private val matches: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = customer
        // Replaces the typed query with the chosen name and empties the match list, so earlier
        // results do not linger after a pick.
        search.value = customerText(customer, "name")
        matches.value = emptyList()
    }
}
