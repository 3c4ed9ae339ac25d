/*
 * Draws the top row of the product trade screen: a back button, the title and a refresh button.
 * Refresh loads nothing itself. It only increments a shared counter, and whatever holds that state
 * can treat the change as a reload request. The button is disabled while a load or an export is in
 * progress.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ProductTradeHeaderItem(
    private val back: () -> Unit,
    private val refresh: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            // weight(1f) gives the title all the width the two icon buttons leave, which pushes
            // refresh to the right edge.
            Text("Product Sales & Purchase", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Refresh is enabled only when both busy and exporting are false. Each tap raises the
            // counter by one, for example from 3 to 4, so every tap is a distinct new value.
            IconButton(onClick = { refresh.intValue++ }, enabled = !busy.value && !exporting.value) {
                Icon(Icons.Default.Refresh, "Refresh")
            }
        }
    }
}
