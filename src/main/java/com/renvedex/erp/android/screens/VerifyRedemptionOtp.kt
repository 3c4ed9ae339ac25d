/*
 * Sends the entered code to verify the challenge in challengeToVerify. On success that challenge
 * id becomes pointChallenge and the code is cleared. Cancellation is rethrown. Other exceptions
 * set error, and failures that checkoutOtpMustBeRenewed accepts also clear the challenge and the
 * code.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.data.ErpFailure
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun verifyRedemptionOtp(
    model: ErpViewModel,
    busy: MutableState<Boolean>,
    challengeToVerify: MutableState<String>,
    otp: MutableState<String>,
    pointChallenge: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // The challenge id goes through encode before it is placed in the path.
        val path = "/api/v1/whatsapp/point-redemption/challenges/${challengeToVerify.value.encode()}/verify"
        model.api(path, "POST", JSONObject().put("code", otp.value))
        // pointChallenge holds the verified id, and ProductBatchSelector passes it on to add.
        pointChallenge.value = challengeToVerify.value
        otp.value = ""
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A stale or exhausted challenge has to be requested again
        if (e is ErpFailure && checkoutOtpMustBeRenewed(e)) {
            pointChallenge.value = ""
            challengeToVerify.value = ""
            otp.value = ""
        }
        error.value = e.message
    } finally {
        busy.value = false
    }
}
