package com.renvedex.erp.android.screens

import com.renvedex.erp.android.data.ErpFailure
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reward-only settlement needs a customer, a positive points debit, a zero payable amount and no remaining previous due.
 */
internal fun rewardOnlySettlement(
    quote: JSONObject,
    customerId: String?,
    points: String,
): Boolean = !customerId.isNullOrBlank() &&
    (points.toBigDecimalOrNull()?.signum() ?: 0) > 0 &&
    quote.opt("netPayable")?.toString()?.toBigDecimalOrNull()?.signum() == 0 &&
    remainingPreviousDueIsZero(quote)

/** Tender array for a reward-points-only settlement. */
internal fun rewardOnlyTender(): JSONArray = JSONArray().put(
    JSONObject()
        .put("mode", "REWARD_POINTS")
        .put("amount", 0),
)

/**
 * True only for an explicit non-retryable rejection by ERP.
 */
internal fun checkoutDefinitelyRejected(error: ErpFailure): Boolean = when (error.status) {
    // Any 400 or 422 counts as final; 409 counts only for the listed codes or an OTP that must be
    // renewed, and all other statuses may be retried.
    400, 422 -> true
    409 -> error.code in setOf("INVALID_PAYMENT_AMOUNT", "REWARD_POINTS_PREVIOUS_DUE_NOT_ALLOWED") ||
        checkoutOtpMustBeRenewed(error)
    else -> false
}

internal fun checkoutOtpMustBeRenewed(error: ErpFailure): Boolean = error.status == 409 &&
    error.code in setOf(
        "POINT_REDEMPTION_OTP_EXPIRED",
        "POINT_REDEMPTION_OTP_REQUIRED",
        "POINT_REDEMPTION_OTP_SCOPE_MISMATCH",
        "POINT_REDEMPTION_OTP_LOCKED",
    )

/** True when ERP's quote has a zero net payable amount. */
internal fun noMonetaryPaymentDue(quote: JSONObject): Boolean =
    quote.opt("netPayable")?.toString()?.toBigDecimalOrNull()?.signum() == 0

/**
 * True when the quote's previous credit due is fully covered by the advance applied to it.
 */
private fun remainingPreviousDueIsZero(quote: JSONObject): Boolean {
    // A missing or unparsable previous due counts as not settled, so reward-only settlement and
    // OTP requests are refused.
    val previousDue = quote.opt("previousCreditDue")?.toString()?.toBigDecimalOrNull()
        ?: return false
    // A JSON null advance is read as zero, so a due of 0 with a null advance passes; any other
    // unparsable advance fails.
    val redeemedAgainstDue = if (quote.isNull("advanceAppliedPreviousDue")) {
        BigDecimal.ZERO
    } else {
        quote.opt("advanceAppliedPreviousDue")?.toString()?.toBigDecimalOrNull()
            ?: return false
    }
    // Compared by signum, so 150.00 minus 150 counts as zero despite differing scales.
    return previousDue.subtract(redeemedAgainstDue).signum() == 0
}

/** Tenders for a zero-payable checkout. */
internal fun zeroPayableTenders(rewardOnly: Boolean): JSONArray =
    if (rewardOnly) rewardOnlyTender() else JSONArray()

/**
 * Change can be retained only for a customer's cash over-tender against a positive payable amount.
 */
internal fun canRetainCashChange(
    quote: JSONObject,
    mode: String,
    received: String,
    hasCustomer: Boolean,
): Boolean {
    val payable = quote.opt("netPayable")?.toString()?.toBigDecimalOrNull() ?: return false
    val receivedAmount = received.toBigDecimalOrNull() ?: return false
    // Needs a strictly positive payable and strictly greater received amount; an exact tender has
    // no change to retain.
    return hasCustomer && mode == "CASH" && payable.signum() > 0 && receivedAmount > payable
}

/** An OTP can be requested only for a positive points amount against a quote that points may settle. */
internal fun canRequestRedemptionOtp(quote: JSONObject?, points: String): Boolean =
    quote != null &&
        (points.toBigDecimalOrNull()?.signum() ?: 0) > 0 &&
        (!noMonetaryPaymentDue(quote) || remainingPreviousDueIsZero(quote))

/**
 * Returns the reason redeemed points block payment, or null when payment may proceed.
 */
internal fun redemptionPaymentBlock(
    quote: JSONObject?,
    points: String,
    verifiedChallenge: String,
): String? {
    // Blank points mean no redemption and never block payment.
    val debit = points.ifBlank { "0" }.toBigDecimalOrNull()
        ?: return "Enter a valid points amount."
    if (debit.signum() < 0) return "Points cannot be negative."
    if (debit.signum() == 0) return null
    // With no quote loaded, only the OTP check applies.
    if (quote != null && noMonetaryPaymentDue(quote) && !remainingPreviousDueIsZero(quote)) {
        return "Reward points cannot fully settle this bill while previous credit due remains. Settle the previous due in ERP, or reduce redeemed points and pay the remaining bill amount."
    }
    return if (verifiedChallenge.isBlank()) {
        "Verify the points OTP before proceeding to payment."
    } else {
        null
    }
}

/**
 * Converts checkout failures into cashier-facing messages.
 */
internal fun checkoutFailureMessage(error: Exception): String = if (error is ErpFailure) {
    "${error.message ?: "ERP rejected checkout."}\n\nError: ${error.code}"
} else {
    // Non-ERP failures keep their own message when present; the fallback asks for a retry of the
    // same pending request.
    error.message ?: "Unable to complete checkout. Check the connection and retry the same pending request."
}
