/*
 * Shows a one-line status for batch lookup: a checking message while batchLoadingState is true,
 * otherwise a prompt that no eligible batch exists.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EligibleBatchLabel(batchLoadingState: MutableState<Boolean>) {
    Text(
        if (batchLoadingState.value) {
            "Checking eligible batches…"
        } else {
            "No eligible batch — receive stock first"
        }
    )
}
