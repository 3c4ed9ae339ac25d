/*
 * Renders the button that closes the clear-cart prompt through setClearConfirm, without touching
 * the cart.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvedex.erp.designsystem.ErpButton

// Dismisses the clear-cart confirmation.
@Composable
fun PosScreenClearButton(clearConfirm: MutableState<Boolean>) {
    // With no remember keys, recomposition reuses the one onClick lambda created on first
    // composition.
    val onClick = remember { { setClearConfirm(clearConfirm, false) } }
    ErpButton(onClick = onClick, content = PosScreenLabels.keepItems)
}
