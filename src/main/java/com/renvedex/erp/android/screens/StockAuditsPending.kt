package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel

// Build stand-ins for two pieces that Stock Audits calls and whose files are not in this build yet:
// BarcodeFooterCancel (BarcodeDialogs.kt, Barcodes) and StockAdjustmentsScreen
// (StockAdjustmentsScreen.kt, Stock Adjustments). Delete this file once those files are in the build.

@Composable
fun BarcodeFooterCancel(close: () -> Unit, enabled: Boolean) {
    OutlinedButton(onClick = close, enabled = enabled, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(8.dp), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)) { Text("Cancel") }
}

@Composable
fun StockAdjustmentsScreen(vm: ErpViewModel, back: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Stock Adjustments", style = MaterialTheme.typography.titleLarge)
        OutlinedButton(back) { Text("Back to stock audits") }
    }
}
