/*
 * A composable list item that shows one line of text, with vertical padding, and picks its message
 * from the current search text.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReferencePickerEmptyText(
    private val searchBeforeLoad: Boolean,
    private val search: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            if (searchBeforeLoad && search.value.trim().length < 2) {
                "Type at least 2 characters to search employees."
            } else {
                "No matching records found."
            },
            modifier = Modifier.padding(vertical = 12.dp)
        )
    }
}
