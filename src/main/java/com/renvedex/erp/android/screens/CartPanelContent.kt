/*
 * Shows the cart as a scrolling list, or a placeholder when the cart is empty. Lines appear newest
 * first, but each row keeps its original cart index. That index ties the row to its matching quote
 * line and to its remembered quantity and remove actions.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.retailLine
import com.renvedex.erp.designsystem.retailMuted
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CartPanelContent(
    cart: JSONArray,
    vm: ErpViewModel,
    pending: MutableState<String>,
    cartJson: MutableState<String>,
    pointChallenge: MutableState<String>,
    challengeToVerify: MutableState<String>,
    draftRequest: MutableState<String>,
    checkoutRequest: MutableState<String>,
    quote: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
) {
    // The early return keeps the LazyColumn out of the tree when the cart is empty.
    if (cart.length() == 0) {
        Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
            Text("Add products to begin a sale", color = retailMuted, fontSize = 12.sp)
        }
        return
    }
    LazyColumn(contentPadding = PaddingValues(horizontal = 10.dp)) {
        // Newest lines first; each line keeps its original cart index.
        val visibleLines = cart.objects().withIndex().toList().asReversed()
        items(
            visibleLines.size,
            key = null,
            contentType = ItemContentTypeLookup(DefaultContentType, visibleLines),
        ) { visibleIndex ->
            val (index, line) = visibleLines[visibleIndex]
            // Skips the divider for the last cart index, which is the top row: with three lines
            // shown as 2, 1, 0, dividers sit above 1 and 0.
            if (index < cart.length() - 1) HorizontalDivider(color = retailLine)
            // This is null when there is no quote or the quote has no entry at this index.
            val payable = quote.value?.optJSONArray("lines")?.optJSONObject(index)?.opt("payableAmount")
            CartLine(
                row = line,
                amount = payable,
                vm = vm,
                enabled = !busy.value && pending.value.isEmpty(),
                quantity = remember(cartJson, index, pending, pointChallenge, challengeToVerify, draftRequest, checkoutRequest) { CartQuantityUpdater(index, cartJson, pending, quote, pointChallenge, challengeToVerify, draftRequest, checkoutRequest) },
                remove = remember(cart, index, pending, cartJson, pointChallenge, challengeToVerify, draftRequest, checkoutRequest) { CartLineRemoveAction(cart, index, pending, cartJson, quote, pointChallenge, challengeToVerify, draftRequest, checkoutRequest) },
            )
        }
    }
}
