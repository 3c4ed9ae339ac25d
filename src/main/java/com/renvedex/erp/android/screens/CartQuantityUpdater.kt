/*
 * Builds the callback that a cart row's quantity field calls with its new text. It rewrites that
 * row's quantity in a copy of the cart and passes the copy, with all the shared states, to
 * changeCart.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class CartQuantityUpdater(
  private val index: Int,
  private val cartJson: MutableState<String>,
  private val pending: MutableState<String>,
  private val quote: MutableState<JSONObject?>,
  private val pointChallenge: MutableState<String>,
  private val challengeToVerify: MutableState<String>,
  private val draftRequest: MutableState<String>,
  private val checkoutRequest: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(quantity: String) {
    // Parsing the cart text gives a fresh array, so the stored string only changes through
    // changeCart.
    val next = JSONArray(cartJsonValue(cartJson))
    // The quantity is stored as raw text, and an index past the array's end makes getJSONObject
    // throw.
    next.getJSONObject(index).put("quantity", quantity)

    changeCart(
      pending,
      cartJson,
      quote,
      pointChallenge,
      challengeToVerify,
      draftRequest,
      checkoutRequest,
      next,
    )
  }
}
