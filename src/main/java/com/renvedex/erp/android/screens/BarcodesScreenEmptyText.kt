/*
 * Shows a two-line empty-state message (a bold headline over a muted small hint), with both lines
 * chosen by the current tab value.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.designsystem.RetailMuted

@Composable
internal fun EmptyText(tab: MutableState<String>) {
    // Only the exact, case-sensitive value "MAPPINGS" picks the mapping wording; every other tab
    // value gets the review-queue wording.
    Text(if (tab.value == "MAPPINGS") "No barcode mappings found." else "No unknown barcodes need review.", fontWeight = FontWeight.SemiBold)
    Text(
        if (tab.value == "MAPPINGS") "Try another status or search term, or create a new mapping." else "Reported scans requiring review will appear here.",
        color = RetailMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}
