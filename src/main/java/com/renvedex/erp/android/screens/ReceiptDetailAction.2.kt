package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReceiptDetailAction(
    private val receipt: JSONObject,
    private val detail: MutableState<JSONObject?>
) : Function0<Unit> {
    override fun invoke() {
        // A receipt with no id text is ignored when clicked.
        if (!hasText(receipt, "id")) {
            return
        }
    }
}
