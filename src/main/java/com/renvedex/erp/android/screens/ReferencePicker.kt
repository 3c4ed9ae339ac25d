/*
 * Loads records from one API path and lets the user choose one in a full-width dialog. The picker
 * keeps the load state here and passes it to ReferencePickerSurface: search text, busy flag,
 * error, retry counter and rows.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Picks one record of path in a dialog: loads records(vm.api(path)) into ReferencePickerSurface,
 * again on each retry. Nested pickers (inside another dialog) draw plain rows.
 */
@Composable
fun ReferencePicker(title: String, path: String, vm: ErpViewModel, close: () -> Unit, nested: Boolean = false, pick: (JSONObject) -> Unit) {
    val search = remember { mutableStateOf("") }
    // busy starts true, so the dialog opens in the loading state.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The load reruns when the path changes or when the surface increments retry.
    LaunchedEffect(path, retry.intValue) {
        busy.value = true; error.value = null
        // A failed load keeps the previous rows; an exception without a message gets a fixed text
        // instead.
        try { rows.value = records(vm.api(path)) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "Unable to load records." } finally { busy.value = false }
    }
    // Turning off the platform default width lets the surface set its own width.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        ReferencePickerSurface(title, nested, false, { Text(recordTitle(it)) }, pick, close, search, busy, error, retry, rows)
    }
}
