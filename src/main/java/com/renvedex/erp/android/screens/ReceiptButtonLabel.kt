/*
 * Shows a button label chosen by which identifier is non-blank, checking receiptId before returnId
 * as loadReceiptDetail does for its title.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Chooses the button label from whichever document identifier is present. */
internal class ReceiptButtonLabel(
    private val receiptId: String,
    private val returnId: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) =
        Text(
            when {
                receiptId.isNotBlank() -> "View receipt"
                // With neither identifier set, the label is View invoice.
                returnId.isNotBlank() -> "Return receipt"
                else -> "View invoice"
            },
        )
}
