/*
 * Draws the point-of-sale totals panel: the amount due, an optional bill breakdown, any redemption
 * error, a payment button and, with the right permission, a hold-bill action. Every input is a
 * state holder shared with the caller, and reading them during composition makes this panel
 * recompose when the caller changes them. Tapping the buttons writes back into that shared state:
 * payment and showBreakdown directly, and the draft fields through saveCartAsDraft, which runs in
 * a coroutine on the supplied scope.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.QuietAction
import com.renvedex.erp.designsystem.retailMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own, and the cart is only checked for emptiness here before it is handed
 * on to saveCartAsDraft.
 */
internal class PosScreenCartTotals(
    private val cart: JSONArray,
    private val restored: Result<*>,
    private val vm: ErpViewModel,
    private val scope: CoroutineScope,
    private val draftRequest: MutableState<String>,
    private val customer: MutableState<JSONObject?>,
    private val points: MutableState<String>,
    private val draftId: MutableState<String?>,
    private val showBreakdown: MutableState<Boolean>,
    private val quote: MutableState<JSONObject?>,
    private val pointChallenge: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pending: MutableState<String>,
    private val payment: MutableState<Boolean>,
    private val bootstrap: MutableState<JSONObject?>,
    private val sessionReady: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    /**
     * Declared as an operator so an instance can be called like a composable function; it must run
     * inside a composition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Total",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // An empty cart always shows ₹0 whatever the quote holds; otherwise a missing
                // quote or missing netPayable key passes null to money.
                Text(
                    if (cart.length() == 0) "₹0" else money(quote.value?.opt("netPayable")),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Flips the shared flag, which the next block reads to show or hide the breakdown
                // rows.
                IconButton(
                    onClick = { showBreakdown.value = !showBreakdown.value },
                    modifier = Modifier.size(26.dp)
                ) { Icon(Icons.Outlined.Receipt, contentDescription = "Bill breakdown") }
            }
            if (showBreakdown.value) {
                // Copied to a local value so the null check smart-casts and all four rows read the
                // same quote object.
                val computedQuote = quote.value
                if (computedQuote != null) {
                    // The list order sets the row order on screen, and a key absent from the quote
                    // reaches money as null.
                    listOf(
                        "grossAmount" to "Subtotal",
                        "discountAmount" to "Discount",
                        "taxAmount" to "Tax",
                        "advanceAppliedCurrentBill" to "Advance applied"
                    ).forEach { (key, label) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(label, color = retailMuted, fontSize = 11.sp)
                            Text(money(computedQuote.opt(key)), fontSize = 11.sp)
                        }
                    }
                }
            }
            // A non-null result is both shown in red and used below to turn off payment.
            val paymentError = redemptionPaymentBlock(quote.value, points.value, pointChallenge.value)
            if (paymentError != null) Text(paymentError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Every condition must hold; for example, a failed restore, a non-empty pending value
            // or missing POS_BILL_CREATE each turns the button off, and a null identity counts as
            // having no permissions.
            val canPay = cart.length() > 0 &&
                    quote.value != null &&
                    paymentError == null &&
                    !busy.value &&
                    pending.value.isEmpty() &&
                    restored.isSuccess &&
                    vm.identity?.permissions.orEmpty().contains("POS_BILL_CREATE")
            // Tapping only sets payment to true; nothing in this panel acts on that flag.
            Primary("Proceed to payment", canPay) { payment.value = true }
            // Unlike payment, holding needs no redemption check or successful restore here, and
            // restored is passed into saveCartAsDraft instead.
            if (vm.identity?.permissions.orEmpty().contains("POS_DRAFT_MANAGE") && cart.length() > 0) {
                val canDraft = quote.value != null &&
                        !busy.value &&
                        pending.value.isEmpty()
                QuietAction("Hold bill", Modifier.align(Alignment.CenterHorizontally), canDraft) {
                    // saveCartAsDraft is a suspend call, so it runs in a coroutine on the caller's
                    // scope instead of inside the click handler.
                    scope.launch {
                        saveCartAsDraft(
                            restored,
                            vm,
                            sessionReady,
                            bootstrap,
                            draftRequest,
                            customer,
                            points,
                            draftId,
                            busy,
                            error,
                            cart
                        )
                    }
                }
            }
        }
    }
}
