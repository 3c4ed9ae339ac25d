package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Renders one row per index as a full-width button that shares one selection state across all
 * rows.
 */
class ItemContent(
    private val items: List<Any?>,
    private val selected: MutableState<Any?>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Every item must be a JSONObject; any other value, including null, throws
        // ClassCastException here.
        val row = items[index] as JSONObject

        // The click handler is recreated only when the row's object changes
        val onClick = remember(row) { SelectItemAction(row, selected) }

        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            content = { ItemButtonContent(row, selected) }
        )
    }
}

/** Click handler that makes its own row the shared selection. */
internal class SelectItemAction(private val row: JSONObject, private val selected: MutableState<Any?>) : () -> Unit {
    override fun invoke() { selected.value = row }
}

/** The row's title, in bold while it is the selected row. */
@Composable
internal fun ItemButtonContent(row: JSONObject, selected: MutableState<Any?>) {
    Text(recordTitle(row), fontWeight = if (selected.value == row) FontWeight.Bold else FontWeight.Normal)
}
