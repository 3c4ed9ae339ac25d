package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReceiptDetailAction(
    private val receipt: JSONObject,
    private val detail: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Selecting a receipt publishes its JSON object as the shown detail.
     */
    override fun invoke() {
        detail.value = receipt
    }
}
