/*
 * Opens the Google code scanner from a button and puts a read barcode into the screen's search
 * state. A tap clears focus, sets the scanning flag and clears the error. A read value sets the
 * query, resets the cursor and bumps the refresh counter, and a blank read or a failure sets an
 * error message instead. The scanning flag disables the button until the scan task completes or
 * fails to open.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

@Composable
internal fun BarcodesScreenScanButton(
    focus: FocusManager,
    context: Context,
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    cursor: MutableState<String?>,
    refresh: MutableIntState,
) {
    // The error is cleared before the scan, so a message from an earlier attempt does not stay on
    // screen during a new one.
    IconButton(onClick = {
        focus.clearFocus()
        scanning.value = true
        error.value = null
        try {
            // Failures after the scan starts reach the failure listener, and the complete listener
            // clears scanning after either outcome. Exceptions thrown while creating or starting
            // the scanner are handled by the catch below.
            GmsBarcodeScanning.getClient(
                context,
                GmsBarcodeScannerOptions.Builder().enableAutoZoom().build(),
            ).startScan()
                .addOnSuccessListener { code ->
                    val value = code.rawValue?.trim().orEmpty()
                    // The raw value is trimmed and a null becomes empty, so a read that is only
                    // whitespace counts as no read and shows the retry message.
                    if (value.isNotBlank()) {
                        query.value = value
                        // The cursor is set to an empty string, not null, together with the new
                        // query and before the counter bump.
                        cursor.value = ""
                        refresh.intValue += 1
                    } else {
                        error.value = "No barcode was read. Try again or enter it manually."
                    }
                }
                .addOnFailureListener {
                    error.value = "Scanner unavailable. Check Google Play services or enter the barcode. ${it.localizedMessage.orEmpty()}"
                }
                .addOnCompleteListener { scanning.value = false }
        } catch (e: Exception) {
            // No listener is attached when this throws, so scanning is cleared here, or the button
            // would stay disabled.
            scanning.value = false
            error.value = "Unable to open scanner. Enter the barcode manually. ${e.localizedMessage.orEmpty()}"
        }
    }, enabled = !scanning.value, modifier = Modifier.semantics {
        contentDescription = "Scan barcode to search mappings or unknown queue"
    }) { Text("SCAN", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}
