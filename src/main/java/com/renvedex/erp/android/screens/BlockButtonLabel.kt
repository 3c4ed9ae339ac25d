/*
 * Button label naming what a click will do: "Unblock" when blocked, otherwise "Block".
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BlockButtonLabel(blocked: Boolean) {
    Text(
        text = if (blocked) "Unblock" else "Block"
    )
}
