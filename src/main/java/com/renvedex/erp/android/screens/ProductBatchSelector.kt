/*
 * Handles the choice of a product. A product with exactly one batch is added to the cart at once
 * with that batch, passing all the shared checkout state to add. In every other case the product
 * is stored in batchProduct.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import org.json.JSONObject

internal class ProductBatchSelector(
    private val product: JSONObject,
    private val focus: FocusManager,
    private val cartJson: MutableState<String>,
    private val pending: MutableState<String>,
    private val quote: MutableState<JSONObject?>,
    private val pointChallenge: MutableState<String>,
    private val challengeToVerify: MutableState<String>,
    private val draftRequest: MutableState<String>,
    private val checkoutRequest: MutableState<String>,
    private val browsing: MutableState<Boolean>,
    private val batchProduct: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // A missing batches array counts as empty. Such a product takes the batchProduct path, as
        // a product with two or more batches does.
        val batches = product.optJSONArray("batches")?.objects().orEmpty()
        if (batches.size == 1) add(
            focus, cartJson, pending, quote, pointChallenge, challengeToVerify,
            draftRequest, checkoutRequest, browsing, product, batches.single(),
        ) else batchProduct.value = product
    }
}
