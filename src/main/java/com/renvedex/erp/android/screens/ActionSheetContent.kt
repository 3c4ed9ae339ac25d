package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Primary
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ActionSheetContent(
    private val endpoint: Endpoint,
    private val row: JSONObject?,
    private val vm: ErpViewModel,
    private val parametersState: MutableState<JSONObject>,
    private val queryState: MutableState<JSONObject>,
    private val bodyState: MutableState<JSONObject>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val scope: CoroutineScope,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val done: (Any?) -> Unit,
    private val close: () -> Unit,
    private val fileNameState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val fileState: MutableState<Uri?>,
    private val confirmState: MutableState<Boolean>,
    ) {
    @Composable
    fun ColumnScope.Content() {
        // Scrolling plus IME padding keeps the lower fields reachable when the keyboard is open.
        Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(endpoint.label, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            row?.let { Text(recordTitle(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Path parameters are shown as required reference fields.
            FormFields(endpoint.parameters.map {
                // Each path parameter becomes a required reference field whose label drops a
                // trailing " Id".
                Field(JSONObject().put("name", it).put("label", human(it).removeSuffix(" Id")).put("type", "reference").put("required", true))
            }, parametersState.value, vm, { parametersState.value = it })
            // Paging controls and file inputs are left out of the query form, so the user never
            // edits page, size, limit or cursor here.
            FormFields(endpoint.query.filter { it.type != "file" && it.name !in listOf("page", "size", "limit", "cursor") }, queryState.value, vm, { queryState.value = it })
            FormFields(endpoint.fields, bodyState.value, vm, { bodyState.value = it })
            // Multipart endpoints get a file chooser accepting any MIME type; the button shows the
            // chosen file name, or a prompt while it is blank.
            if (endpoint.multipart) ErpButton(onClick = { picker.launch(arrayOf("*/*")) }) {
                val fileName = fileNameState.value
                Text(fileName.ifBlank { "Choose file" })
            }
            ErrorNotice(errorState.value)
            // The button is disabled while busy, so a second tap cannot start another request; the
            // label also switches to a wait message.
            Primary(if (busyState.value) "Please wait…" else if (endpoint.verb == "GET") "Open" else "Review & ${endpoint.label}", !busyState.value) {
                // GET requests run at once with no confirmation step; every other verb first
                // validates the body and only then asks for confirmation.
                if (endpoint.verb == "GET") {
                    submit(scope, endpoint, save, context, done, vm, busyState, errorState, bodyState, queryState, parametersState, fileState, fileNameState)
                } else {
                    // A validation failure is shown through the error notice instead of opening
                    // the confirmation, and the exception message becomes the shown text.
                    try {
                        validate(endpoint.fields, bodyState.value)
                        confirmState.value = true
                    } catch (e: Exception) {
                        errorState.value = e.message
                    }
                }
            }
            // Closing is blocked while a request is in flight.
            ErpButton(onClick = close, enabled = !busyState.value) { Text("Close") }
        }
    }
}
