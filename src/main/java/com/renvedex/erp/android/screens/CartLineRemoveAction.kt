/*
 * Removes one cart line when invoked: it builds a fresh array holding every other line, leaves the
 * given cart untouched, and hands the result to changeCart along with all the sale states.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class CartLineRemoveAction(
    private val cart: JSONArray,
    private val index: Int,
    private val pending: MutableState<String>,
    private val cartJson: MutableState<String>,
    private val quote: MutableState<JSONObject?>,
    private val pointChallenge: MutableState<String>,
    private val challengeToVerify: MutableState<String>,
    private val draftRequest: MutableState<String>,
    private val checkoutRequest: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val next = JSONArray()
        // Lines are matched by position, so an index outside the cart copies every line unchanged.
        cart.objects().filterIndexed { i, _ -> i != index }.forEach { next.put(it) }
        changeCart(pending, cartJson, quote, pointChallenge, challengeToVerify, draftRequest, checkoutRequest, next)
    }
}
