/*
 * Renders a draft stock transfer form that holds no draft data of its own. The destination,
 * selected batches and notes come from the caller and go back through the callbacks. Only the
 * search text and whether the match menu is open live here. Typing a search opens a dropdown of
 * batches from the options' "batches" array, and picking one passes the new selection up and
 * resets the search. Every selected line then gets a quantity field and a remove button, and
 * editable switches off every input and button together.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.PopupProperties

import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErpButton

import org.json.JSONObject

/**
 * Draft transfer form: destination store, the source batches picked from the offered options with
 * a quantity each, and notes. The checks run when the draft is created.
 */
@Composable
internal fun StockTransferForm(
    options: JSONObject?,
    destination: String,
    onDestination: (String) -> Unit,
    selected: List<TransferSelection>,
    onSelected: (List<TransferSelection>) -> Unit,
    notes: String,
    onNotes: (String) -> Unit,
    editable: Boolean,
    onCreate: () -> Unit,
) {
    // Kept with remember, so the search text survives recomposition but resets when the form
    // leaves the composition.
    var query by remember { mutableStateOf("") }
    // Opens the match menu. It is true only while the typed text is non-blank, so clearing the
    // field closes it.
    var searching by remember { mutableStateOf(false) }
    // With null options or no "batches" array this is empty, so no search can match anything.
    val batches = options?.optJSONArray("batches")?.objects().orEmpty()
    Text("New transfer draft", style = MaterialTheme.typography.titleMedium)
    // Destination choices are id/name pairs from the "destinations" array. Null options give an
    // empty list.
    CustomerChoice(
        "Destination store",
        destination,
        options?.optJSONArray("destinations")?.objects().orEmpty().map { it.customerText("id") to it.customerText("name") },
        enabled = editable,
        change = onDestination,
    )
    Box {
        // Each keystroke sets the query and the menu flag together. For example, typing only
        // spaces keeps the menu closed because isNotBlank is false.
        Entry("Add batch (product, SKU or batch code)", query, { query = it; searching = it.isNotBlank() }, enabled = editable)
        // Not focusable, so typing goes on while the matches show.
        DropdownMenu(expanded = searching, onDismissRequest = { searching = false }, properties = PopupProperties(focusable = false)) {
            // Matching trims the query and does a case-insensitive contains on three fields. For
            // example, " b-tee " matches the internal batch code "B-TEE-M-01".
            val matches = batches.filter { batch -> listOf("productName", "skuCode", "internalBatchCode").any { batch.customerText(it).contains(query.trim(), ignoreCase = true) } }
            // Passes the new selection up first, then clears the search and closes the menu so the
            // next pick starts from an empty field.
            BatchSearchMenuContent(matches, selected) { onSelected(it); query = ""; searching = false }
        }
    }
    // Lines are addressed by position. The index captured in each row's lambdas picks the line to
    // replace or remove, and every change passes up a new list rather than altering selected.
    selected.forEachIndexed { index, line ->
        Text("${line.batch.customerText("productName")} · ${line.batch.customerText("internalBatchCode")} · ${stockNumber(line.batch.opt("available"))} available", fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The quantity is kept as typed text. The copy changes only this line's quantity
                // in a fresh copy of the list.
                Entry("Quantity of ${line.batch.customerText("internalBatchCode")}", line.quantity, { value -> onSelected(selected.toMutableList().also { it[index] = line.copy(quantity = value) }) }, enabled = editable)
            }
            // Drops only the row at this index.
            TextButton(onClick = { onSelected(selected.filterIndexed { i, _ -> i != index }) }, enabled = editable) { Text("Remove") }
        }
    }
    Entry("Notes (optional)", notes, onNotes, enabled = editable, lines = 2)
    // onCreate takes no arguments, so the caller builds the draft from the state it already holds.
    ErpButton(onCreate, enabled = editable) { Text("Create draft") }
}
