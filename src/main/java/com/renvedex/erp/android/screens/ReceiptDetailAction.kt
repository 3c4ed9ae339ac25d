/*
 * Click action that opens a receipt by storing it in the shared detail holder.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReceiptDetailAction(
    private val receipt: JSONObject,
    private val detail: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // Receipts with blank id text are ignored, and detail stays unchanged.
        if (!hasText(receipt, "id")) {
            return
        }
        detail.value = receipt
    }
}

private fun hasText(source: JSONObject, key: String): Boolean = source.customerText(key).isNotBlank()
