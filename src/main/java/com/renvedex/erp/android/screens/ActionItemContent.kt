/*
 * Renders one lazy-list row as a full-width button labelled with the endpoint's label. Tapping the
 * button writes that endpoint into the shared action state through runEndpointAction.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renvedex.erp.designsystem.ErpButton

@Composable
private fun LazyItemScope.ActionItemContent(
    items: List<Endpoint>,
    action: MutableState<Endpoint?>,
    index: Int,
) {
    // The index is used directly, so it must lie within items or the lookup throws.
    val endpoint = items[index]
    ErpButton(
        onClick = { runEndpointAction(endpoint, action) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        ActionLabel(endpoint.label)
    }
}

/** Hands the endpoint to the action state, which opens its action sheet. */
internal fun runEndpointAction(endpoint: Endpoint, action: MutableState<Endpoint?>) { action.value = endpoint }
