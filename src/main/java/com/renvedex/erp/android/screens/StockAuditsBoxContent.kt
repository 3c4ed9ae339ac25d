/*
 * Renders the stock audit screen as a list-and-detail layout whose arrangement depends on the
 * width offered by a BoxWithConstraints scope. State holders are passed in by the caller and
 * shared with it: the selected session id, loading and error flags, the session list and a refresh
 * counter. Tapping a list item writes its id into the shared selection, which both highlights that
 * item and decides what the detail pane shows. The detail pane's back callback only increments the
 * refresh counter.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

internal class StockAuditsBoxContent(
    private val selected: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val sessions: MutableState<List<JSONObject>>,
    private val vm: ErpViewModel,
    private val refresh: MutableIntState
) {
    /**
     * Declared as an operator so callers can invoke an instance directly with the scope, like a
     * composable function.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Wide layouts show the session list and the detail pane side by side.
        val wide = scope.maxWidth >= 720.dp

        Row(
            Modifier.fillMaxSize(),
            Arrangement.spacedBy(12.dp),
            Alignment.Top
        ) {
            // On narrow screens the list shows only while nothing is selected; with a 400dp width
            // and an id set, the list disappears and the detail pane takes the whole row.
            if (wide || selected.value == null) {
                Column(
                    if (wide) {
                        Modifier
                            .width(290.dp)
                            .fillMaxHeight()
                    } else {
                        Modifier.fillMaxSize()
                    }
                ) {
                    Text(
                        "Audit sessions",
                        style = MaterialTheme.typography.titleLarge
                    )
                    LazyColumn(
                        contentPadding = PaddingValues(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The empty message requires loading to have finished without error, so an
                        // in-flight or failed load is never reported as having no sessions.
                        if (!loading.value && error.value == null && sessions.value.isEmpty()) {
                            item { Text("No audit sessions.") }
                        }

                        val list = sessions.value
                        // Each row is keyed by the session's "id" string, so getString throws if a
                        // session lacks that field, and duplicate ids break the key uniqueness
                        // LazyColumn requires.
                        items(list, key = { it.getString("id") }) { session ->
                            StockAuditsSessionItem(
                                item = session,
                                selected = selected.value,
                                onSelected = { selected.value = it }
                            )
                        }
                    }
                }
            }

            if (wide || selected.value != null) {
                // weight(1f) takes whatever width remains after the 290dp list and 12dp gap on
                // wide layouts, or the full row when the list is hidden.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    val selectedId = selected.value

                    // Only reachable on wide layouts, since the narrow branch shows this pane only
                    // once an id is selected.
                    if (selectedId == null) {
                        Column(Modifier.padding(20.dp)) {
                            Text(
                                "Select an audit session",
                                fontWeight = FontWeight.Bold
                            )
                            Text("Open a session to count batches, review variance or approve the final reconciliation.")
                        }
                    } else {
                        // Keying on the id discards the detail's remembered state when the
                        // selection changes, so one session's state never carries into another.
                        key(selectedId) {
                            // The counter's current value is passed down, so incrementing it in
                            // back recomposes the detail with a new refresh value while the
                            // selection stays unchanged.
                            StockAuditDetail(
                                model = vm,
                                id = selectedId,
                                refresh = refresh.intValue,
                                back = {
                                    refresh.intValue = refresh.intValue + 1
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
