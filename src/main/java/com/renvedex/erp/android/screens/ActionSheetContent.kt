/*
 * Renders a dialog for filling in and sending one endpoint's request, and carries out the send.
 * ActionSheet creates every piece of state and both activity launchers. It passes them to
 * ActionSheetContent, which draws the fields through FormFields plus the action buttons. A GET
 * submits at once; any other verb validates, then raises the confirm flag, and the AlertDialog's
 * Confirm calls submit. The busy, error and fileName states are shared by the picker callback,
 * submit and the save callback, so a download finishes only after the save callback copies the
 * cached bytes out.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvedex.erp.designsystem.Entry
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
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

/**
 * Holds no state of its own; Content reads and writes the MutableStates handed in, so every edit
 * is visible to ActionSheet and submit.
 */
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
        // The IME padding and scrolling keep lower fields and buttons reachable when the form is
        // long or the keyboard is open.
        Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(endpoint.label, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            row?.let { Text(recordTitle(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Path parameters are shown as required reference fields.
            FormFields(endpoint.parameters.map {
                // Each path parameter name becomes a required reference field, and a label that
                // human renders ending in " Id" loses that suffix.
                Field(JSONObject().put("name", it).put("label", human(it).removeSuffix(" Id")).put("type", "reference").put("required", true))
            }, parametersState.value, vm, { parametersState.value = it })
            // File fields and the paging names page, size, limit and cursor get no input, but any
            // values query state holds for them still reach endpoint.url in submit.
            FormFields(endpoint.query.filter { it.type != "file" && it.name !in listOf("page", "size", "limit", "cursor") }, queryState.value, vm, { queryState.value = it })
            FormFields(endpoint.fields, bodyState.value, vm, { bodyState.value = it })
            // Opens the document chooser for any MIME type; the picker callback in ActionSheet
            // stores the chosen Uri and its display name.
            if (endpoint.multipart) ErpButton(onClick = { picker.launch(arrayOf("*/*")) }) {
                Text(fileNameState.value.ifBlank { "Choose file" })
            }
            ErrorNotice(errorState.value)
            // The button is disabled while busy, so a second submit cannot start until the running
            // one clears busy in its finally block.
            Primary(if (busyState.value) "Please wait…" else if (endpoint.verb == "GET") "Open" else "Review & ${endpoint.label}", !busyState.value) {
                if (endpoint.verb == "GET") {
                    submit(scope, endpoint, save, context, done, vm, busyState, errorState, bodyState, queryState, parametersState, fileState, fileNameState)
                } else {
                    // Only a body that passes validate opens the confirm dialog; if validate
                    // throws, its message is shown instead.
                    try {
                        validate(endpoint.fields, bodyState.value)
                        confirmState.value = true
                    } catch (e: Exception) {
                        errorState.value = e.message
                    }
                }
            }
            // Disabled while busy, matching the dialog's dismiss guard.
            ErpButton(onClick = close, enabled = !busyState.value) { Text("Close") }
        }
    }
}

/**
 * The catalog's action sheet: path parameters, query fields and body fields of one endpoint, filled
 * first from body (or row), then confirmed and sent. GET runs at once.
 */
@Composable
fun ActionSheet(endpoint: Endpoint, vm: ErpViewModel, body: JSONObject?, row: JSONObject?, close: () -> Unit, done: (Any?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The body takes precedence over the row as the source of prefilled values.
    val source = body ?: row
    // A value the caller already has (e.g. the row's id) fills the field of the same name.
    fun filled(fields: List<String>, start: JSONObject) = start.apply { fields.forEach { name -> source?.opt(name)?.takeIf { it != JSONObject.NULL }?.let { put(name, it.toString()) } } }
    // Keyed on endpoint, so switching endpoints rebuilds the state; prefilled values are stored as
    // strings through toString.
    val parameters = remember(endpoint) { mutableStateOf(filled(endpoint.parameters, JSONObject())) }
    // Starts from the query defaults, then source values overwrite fields of the same name.
    val query = remember(endpoint) { mutableStateOf(filled(endpoint.query.map { it.name }, defaults(endpoint.query))) }
    // Body keys are copied raw rather than stringified, including keys that are not among
    // endpoint.fields; the row never fills the body.
    val bodyState = remember(endpoint) { mutableStateOf(defaults(endpoint.fields).also { fields -> body?.let { b -> b.keys().forEach { fields.put(it, b.get(it)) } } }) }
    // Unlike the form states, this state and the four after it are not keyed on endpoint, so they
    // survive an endpoint change.
    val fileName = remember { mutableStateOf("") }
    val file = remember { mutableStateOf<Uri?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    // Keeps only the text after the last '/' of the last path segment, for example "docs/a.pdf"
    // becomes "a.pdf"; a cancelled pick clears both the Uri and the name.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> file.value = uri; fileName.value = uri?.lastPathSegment?.substringAfterLast('/').orEmpty() }
    // A download is kept in the cache under its file name until the user picks where to save it.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val cached = File(context.cacheDir, fileName.value)
        // The cached download is read under the same fileName.value that submit wrote it with; any
        // exception is shown as the error.
        runCatching { if (uri != null) context.contentResolver.openOutputStream(uri)?.use { it.write(cached.readBytes()) } }.onFailure { error.value = it.message }
        // The cached copy is removed even when the user cancels the save.
        cached.delete()
        // done runs only when a location was chosen and nothing failed; submit cleared the error
        // before the download started.
        if (uri != null && error.value == null) done(null)
    }
    // Outside taps and back presses are ignored while a request is running.
    Dialog({ if (!busy.value) close() }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth(.94f)) {
            Column {
                // Content is a ColumnScope extension, so it is invoked inside this Column through
                // run.
                ActionSheetContent(endpoint, row, vm, parameters, query, bodyState, picker, scope, save, context, done, close, fileName, error, busy, file, confirm).run { Content() }
            }
        }
    }
    // Each button clears the flag, and Confirm clears it before submitting.
    if (confirm.value) AlertDialog(
        onDismissRequest = { confirm.value = false },
        confirmButton = { ErpButton({ confirm.value = false; submit(scope, endpoint, save, context, done, vm, busy, error, bodyState, query, parameters, file, fileName) }) { Text("Confirm") } },
        dismissButton = { TextButton({ confirm.value = false }) { Text("Cancel") } },
        title = { Text(endpoint.label) },
        text = { Text("Send ${endpoint.label.lowercase()} now?") },
    )
}

// Sends the endpoint: downloads go to the save launcher, multipart endpoints upload the chosen
// file, everything else is a JSON call whose answer is handed to done.
private fun submit(
    scope: CoroutineScope, endpoint: Endpoint, save: ManagedActivityResultLauncher<String, Uri?>, context: Context, done: (Any?) -> Unit, vm: ErpViewModel,
    busy: MutableState<Boolean>, error: MutableState<String?>, body: MutableState<JSONObject>, query: MutableState<JSONObject>, parameters: MutableState<JSONObject>,
    file: MutableState<Uri?>, fileName: MutableState<String>,
) {
    // Runs in the composition's scope, so leaving the sheet cancels the request.
    scope.launch {
        // Clears the previous message so only this attempt's failure is shown.
        busy.value = true; error.value = null
        try {
            // Turns the parameter JSON into string values, for example {"id":"42"} becomes id to
            // "42".
            val values = parameters.value.keys().asSequence().associateWith { parameters.value.optString(it) }
            val url = endpoint.url(values, query.value)
            when {
                endpoint.download -> {
                    val bytes = vm.download(url)
                    // Takes the last path piece before any query, for example
                    // ".../files/report.pdf?x=1" gives "report.pdf"; a URL ending in '/' gives
                    // "download".
                    fileName.value = url.substringBefore('?').substringAfterLast('/').ifBlank { "download" }
                    File(context.cacheDir, fileName.value).writeBytes(bytes)
                    // busy drops in finally right after this launch, before the user picks a
                    // location; the save callback then copies and deletes the cached file.
                    save.launch(fileName.value)
                }
                endpoint.multipart -> {
                    // Both a missing Uri and a stream that cannot be opened report the same
                    // message.
                    val uri = file.value ?: throw IllegalArgumentException("Choose a file first.")
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalArgumentException("Choose a file first.")
                    // Sends the bytes as a part named "file", with the resolver's MIME type or
                    // application/octet-stream.
                    done(vm.upload(url, endpoint.verb, "file", fileName.value, context.contentResolver.getType(uri) ?: "application/octet-stream", bytes))
                }
                else -> done(vm.api(url, endpoint.verb, if (endpoint.verb == "GET") null else body.value))
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "Request failed." } finally { busy.value = false }
    }
}

/**
 * One input per catalog field; every change hands a new copy of value to change. Options become a
 * menu, booleans a check box, objects their own fields, lists of objects one group per entry.
 */
@Composable
fun FormFields(fields: List<Field>, value: JSONObject, vm: ErpViewModel, change: (JSONObject) -> Unit) {
    // Edits a parsed copy of value so the caller's object is never mutated; a null item is stored
    // as JSON null.
    fun set(name: String, item: Any?) = change(JSONObject(value.toString()).put(name, item ?: JSONObject.NULL))
    // File fields never get an input here.
    fields.filter { it.type != "file" }.forEach { field ->
        val label = field.label + if (field.required) " *" else ""
        // JSON null counts as no value, so placeholders and empty text appear.
        val current = value.opt(field.name)?.takeIf { it != JSONObject.NULL }
        when {
            field.options.isNotEmpty() -> {
                val open = remember { mutableStateOf(false) }
                Text(label, style = MaterialTheme.typography.labelMedium)
                Box {
                    // Shows the chosen option through human, or a "Select …" prompt when none is
                    // set.
                    OutlinedButton({ open.value = true }, Modifier.fillMaxWidth()) { Text(current?.toString()?.let(::human) ?: "Select ${field.label.lowercase()}") }
                    DropdownMenu(open.value, { open.value = false }) { field.options.forEach { option -> DropdownMenuItem({ Text(human(option)) }, { open.value = false; set(field.name, option) }) } }
                }
            }
            // Checked only for a Boolean true; a string "true" shows unchecked.
            field.type == "boolean" -> Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(current == true, { set(field.name, it) }); Text(label) }
            field.type == "object" -> {
                Text(label, fontWeight = FontWeight.SemiBold)
                // A non-object value edits as an empty object; each nested change writes the whole
                // sub-object back under this field's name.
                FormFields(field.children, current as? JSONObject ?: JSONObject(), vm) { set(field.name, it) }
            }
            field.type == "list" && field.children.isNotEmpty() -> {
                Text(label, fontWeight = FontWeight.SemiBold)
                val items = current as? JSONArray ?: JSONArray()
                // Each entry edits its own copy of the array and replaces its own index.
                items.objects().forEachIndexed { index, item -> FormFields(field.children, item, vm) { set(field.name, JSONArray(items.toString()).put(index, it)) } }
                // Appends a new entry built from the children's defaults.
                TextButton({ set(field.name, JSONArray(items.toString()).put(defaults(field.children))) }) { Text("Add ${field.label.lowercase()}") }
            }
            // Text is split on commas, trimmed and emptied pieces dropped, for example "a, b,,c"
            // gives ["a","b","c"], so an item cannot contain a comma.
            field.type == "list" -> Entry(label, (current as? JSONArray)?.let { list -> (0 until list.length()).joinToString(", ") { list.optString(it) } } ?: "", { text -> set(field.name, JSONArray(text.split(',').map(String::trim).filter(String::isNotEmpty))) })
            // Numbers are stored as numbers once they read as one, so the body carries JSON numbers.
            field.type == "number" -> Entry(label, current?.toString() ?: "", { text -> set(field.name, text.trim().takeUnless { it.endsWith('.') }?.toBigDecimalOrNull() ?: text) })
            else -> Entry(label, current?.toString() ?: "", { set(field.name, it) }, field.secret)
        }
    }
}
