/*
 * Draws the register heading, the search box, the status and type choices, an optional clear
 * action and the feedback lines at the top of the adjustment list. Every input callback writes
 * into the shared state holders passed in and sets the page index back to zero, so a changed
 * filter restarts from the first page. The empty-list item reads the same query, status and type
 * states to pick its wording. Error, notice and busy are only read here, to show feedback under
 * the filters.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.retailMuted

internal class StockAdjustmentsFilterItem(
    private val query: MutableState<String>,
    private val page: MutableIntState,
    private val status: MutableState<String>,
    private val type: MutableState<String>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        Text("Adjustment register", style = MaterialTheme.typography.titleLarge)
        Text(
            "Request and review stock changes for an exact batch.",
            color = retailMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Every filter change goes back to the first page.
        Entry(
            label = "Search adjustment, product or batch",
            value = query.value,
            onValueChange = remember {
                { new ->
                    query.value = new
                    page.intValue = 0
                }
            },
        )
        // The empty-string option stands for no status filter, which matches the isNotBlank checks
        // below; the stored value is the code, such as PENDING, not its label.
        CustomerChoice(
            label = "Status",
            value = status.value,
            options = listOf("" to "All statuses", "PENDING" to "Pending", "APPROVED" to "Approved", "REJECTED" to "Rejected"),
            change = remember {
                { new ->
                    status.value = new
                    page.intValue = 0
                }
            },
        )
        // The all-types entry is put ahead of adjustmentTypes, so an empty type always means no
        // type filter.
        CustomerChoice(
            label = "Type",
            value = type.value,
            options = listOf("" to "All types") + adjustmentTypes,
            change = remember {
                { new ->
                    type.value = new
                    page.intValue = 0
                }
            },
        )
        // The button appears only while some filter holds non-blank text; a whitespace-only query
        // counts as blank, so it alone does not show the button.
        if (query.value.isNotBlank() || status.value.isNotBlank() || type.value.isNotBlank()) {
            TextButton(
                onClick = remember {
                    {
                        // All three filters and the page are reset together, which also hides this
                        // button on the next composition.
                        query.value = ""
                        status.value = ""
                        type.value = ""
                        page.intValue = 0
                    }
                },
            ) { Text("Clear filters") }
        }
        ErrorNotice(error.value)
        // The notice line is drawn only when a notice is set; a null value shows nothing.
        notice.value?.let { Text(it) }
        // The progress bar spans the full width and shows only while busy is true.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
