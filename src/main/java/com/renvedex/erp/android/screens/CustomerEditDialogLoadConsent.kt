/*
 * Forwards the customer edit dialog's customer, view model and six consent state holders,
 * unchanged and in the same order, to loadConsent, and suspends until that call returns.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import org.json.JSONObject

internal suspend fun customerEditDialogLoadConsent(
    customer: JSONObject,
    vm: ErpViewModel,
    consentLoading: MutableState<Boolean>,
    consentError: MutableState<String?>,
    consent: MutableState<JSONObject?>,
    opted: MutableState<Boolean>,
    language: MutableState<String>,
    source: MutableState<String>
) {
    loadConsent(
        customer,
        vm,
        consentLoading,
        consentError,
        consent,
        opted,
        language,
        source
    )
}
