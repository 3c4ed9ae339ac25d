/*
 * Shows a scrolling column of buttons, one for each GET endpoint, capped at 420 dp tall with 8 dp
 * between rows. Tapping a button passes that endpoint and all three shared states to
 * selectEndpoint, so the selection logic stays outside this list.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.ErpButton

@Composable
internal fun EndpointListContent(
    endpoints: List<Endpoint>,
    showSections: MutableState<Boolean>,
    selected: MutableState<Endpoint?>,
    action: MutableState<Endpoint?>,
) {
    LazyColumn(
        modifier = Modifier.heightIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The match is exact and case-sensitive: a verb of "get" or "POST" leaves the endpoint
        // out.
        items(endpoints.filter { it.verb == "GET" }) { endpoint ->
            ErpButton(
                onClick = { selectEndpoint(endpoint, showSections, selected, action) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                with(EndpointLabel(endpoint)) { invoke() }
            }
        }
    }
}
