/*
 * Renders the button that confirms the clear-cart prompt. It builds one remembered click handler
 * that hands changeCart the cart-related holders and an empty array, then closes the prompt.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvedex.erp.designsystem.ErpButton
import org.json.JSONArray
import org.json.JSONObject

// Confirms clearing the cart: empties it and closes the confirmation.
@Composable
fun PosScreenResetButton(
    pending: MutableState<String>,
    cartJson: MutableState<String>,
    pointChallenge: MutableState<String>,
    challengeToVerify: MutableState<String>,
    draftRequest: MutableState<String>,
    checkoutRequest: MutableState<String>,
    quote: MutableState<JSONObject?>,
    clearConfirm: MutableState<Boolean>,
) {
    // The handler is rebuilt only when one of these six keyed holder objects is replaced.
    val onClick = remember(
        pending, cartJson, pointChallenge, challengeToVerify,
        draftRequest, checkoutRequest
    ) {
        {
            // A fresh JSONArray() with zero items becomes the new cart.
            changeCart(
                pending, cartJson, quote, pointChallenge, challengeToVerify,
                draftRequest, checkoutRequest, JSONArray()
            )
            // The prompt closes only after changeCart returns; if changeCart throws, clearConfirm
            // stays true.
            setClearConfirm(clearConfirm, false)
        }
    }
    ErpButton(onClick = onClick, content = PosScreenLabels.clearCart)
}
