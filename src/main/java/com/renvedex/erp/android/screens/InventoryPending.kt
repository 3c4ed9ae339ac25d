package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel

// Build stand-in for InventoryScreen, which Stock Adjustments and Stock Transfers call and whose file
// (InventoryScreen.kt, Inventory) is not in this build yet. Delete this file once it is.

@Composable
fun InventoryScreen(vm: ErpViewModel, back: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Inventory", style = MaterialTheme.typography.titleLarge)
        OutlinedButton(back) { Text("Back") }
    }
}
