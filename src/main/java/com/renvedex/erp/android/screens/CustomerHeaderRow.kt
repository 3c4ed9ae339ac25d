/*
 * Draws the customer reporting header row: Back runs the caller's callback, the title takes the
 * spare width, and Refresh only raises a shared counter rather than loading anything itself.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Suppress("FunctionName")
private class CustomerHeaderRow(
    private val back: () -> Unit,
    private val refresh: MutableIntState,
    private val selected: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Text("Back") }
            // weight(1f) gives the title all leftover width, so Refresh sits at the far end of the
            // row.
            Text("Customer Reporting", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Disabled until a customer is selected and while busy; each tap adds one (3 becomes
            // 4), so readers of the counter see a new value.
            IconButton(onClick = { refresh.intValue += 1 }, enabled = selected.value != null && !busy.value) { Text("Refresh") }
        }
    }
}
