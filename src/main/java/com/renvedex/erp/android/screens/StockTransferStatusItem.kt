/*
 * Shows the transfer screen's status line as a lazy-list item, made of a stock-view button, error
 * and notice text, and a progress bar. It only reads the shared holders, except for setting the
 * inventory flag when the button is pressed.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.renvedex.erp.designsystem.ErrorNotice

internal class StockTransferStatusItem(
    private val permissions: Set<String>,
    private val inventory: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button appears only when the exact permission string is in the set. Otherwise
        // nothing is drawn for it.
        if ("INVENTORY_STOCK_VIEW" in permissions) {
            val state = inventory
            val onClick = remember {
                { state.value = true }
            }
            TextButton(
                onClick = onClick,
                enabled = !busy.value,
            ) { Text("View stock") }
        }
        ErrorNotice(error.value)
        notice.value?.let { Text(it) }
        // The bar shows if either flag is true, for example while options load or a draft is being
        // created.
        if (loading.value || busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
