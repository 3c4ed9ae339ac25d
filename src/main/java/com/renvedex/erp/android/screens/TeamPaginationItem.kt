/*
 * Shows a "Showing a–b of n" summary for a list of team members split into pages of 15, with
 * Previous and Next buttons beneath it. The buttons only write a new page index into the shared
 * pageState, and the caller is expected to render again with that page.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * `currentPage` is zero-based and `pages` is the total page count.
 */
internal class TeamPaginationItem(
    private val currentPage: Int,
    private val matches: List<JSONObject>,
    private val pages: Int,
    private val pageState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            // Pages hold 15 team members each
            Text("Showing ${currentPage * 15 + 1}–${minOf((currentPage + 1) * 15, matches.size)} of ${matches.size} team members", style = MaterialTheme.typography.bodySmall)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // Disabled on page 0, so the button never writes a negative index.
                TextButton({ pageState.intValue = currentPage - 1 }, enabled = currentPage > 0) { Text("Previous") }
                // Adds 1 so the page number shown starts at 1.
                Text("${currentPage + 1} / $pages")
                // Disabled on the last page, so the index stays at most `pages - 1` as long as the
                // caller passes a page in range.
                TextButton({ pageState.intValue = currentPage + 1 }, enabled = currentPage + 1 < pages) { Text("Next") }
            }
    }
}
