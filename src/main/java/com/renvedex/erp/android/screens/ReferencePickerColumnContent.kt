/*
 * Renders a searchable picker as one column: a title, a search field, a fixed-height slot for a
 * progress bar, a scrolling list of rows and a Close button. The caller owns all state through the
 * holders passed in. The column reads busy, error and rows, and writes only the search text, which
 * refilters the list on each recomposition. Tapping a row passes its JSONObject to choose, and the
 * caller draws each row's content through rowContent.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.ErpButton
import org.json.JSONObject

@Composable
internal fun ReferencePickerColumnContent(
    title: String,
    plainRows: Boolean,
    searchBeforeLoad: Boolean,
    rowContent: @Composable (JSONObject) -> Unit,
    choose: (JSONObject) -> Unit,
    close: () -> Unit,
    search: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    retry: MutableIntState,
    rows: MutableState<List<JSONObject>>,
) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            label = { Text("Search") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The box keeps a 4dp height whether or not the indicator shows, so the list below does
        // not shift when busy toggles.
        Box(Modifier.fillMaxWidth().height(4.dp)) {
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // weight(1f) gives the list all the height left over, which keeps the Close button at the
        // bottom. Plain rows sit flush with no gap between them.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(if (plainRows) 0.dp else 8.dp)) {
            if (error.value != null) {
                item { ReferencePickerErrorItem(error) }
                // The retry item is left out while busy is true, so it cannot be used during a
                // load.
                if (!busy.value) item { with(ReferencePickerRetryItem(retry)) { invoke() } }
            }
            // Each row is matched against its whole JSON text, keys included, ignoring case. A
            // search for "name" therefore matches any row that has a key containing name. An empty
            // search matches every row, because every string contains "".
            val filtered = rows.value.filter {
                it.toString().contains(search.value, ignoreCase = true)
            }
            // The empty message appears only when the picker is idle, has no error and has no
            // matching rows. This covers both an empty result and a search that filters out every
            // row.
            if (!busy.value && error.value == null && filtered.isEmpty()) {
                item { with(ReferencePickerEmptyText(searchBeforeLoad, search)) { invoke() } }
            }
            items(filtered) { row ->
                // Plain rows have no card around them.
                if (plainRows) {
                    // The whole row width is the tap target, not just the drawn content.
                    Box(Modifier.fillMaxWidth().clickable { choose(row) }) { rowContent(row) }
                } else {
                    Card(Modifier.fillMaxWidth().clickable { choose(row) }) {
                        Box(Modifier.padding(12.dp)) { rowContent(row) }
                    }
                }
            }
        }
        ErpButton(close, Modifier.align(Alignment.End)) { Text("Close") }
    }
}
