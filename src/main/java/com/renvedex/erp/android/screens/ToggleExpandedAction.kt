/*
 * Toggles the shared expanded key: sets it to this name, or clears it when it already holds this
 * name.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

internal class ToggleExpandedAction(
    private val name: String,
    private val expanded: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        expanded.value = if (expanded.value == name) null else name
    }
}
