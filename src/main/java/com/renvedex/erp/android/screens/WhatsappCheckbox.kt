/*
 * Shows a small checkbox bound straight to the sendWhatsapp state, and disables it while busy is
 * true so the choice cannot change mid-operation.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun WhatsappCheckbox(sendWhatsapp: MutableState<Boolean>, busy: MutableState<Boolean>) {
    var sendWhatsappValue by sendWhatsapp
    // Busy is only read here, so the box unlocks whenever the holder of that state clears it.
    val busyValue by busy

    Checkbox(
        checked = sendWhatsappValue,
        onCheckedChange = { sendWhatsappValue = it },
        modifier = Modifier.size(24.dp),
        enabled = !busyValue,
        colors = CheckboxDefaults.colors(
            checkedColor = Color(0xFF25A868)
        )
    )
}
