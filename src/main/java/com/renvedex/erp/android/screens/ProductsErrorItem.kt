/*
 * Draws the status row of the products list: an error notice, an optional notice text and a
 * full-width progress bar. The item only reads the four states it is given, and the screen that
 * builds it owns them.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.renvedex.erp.designsystem.ErrorNotice

internal class ProductsErrorItem(
    private val errorState: MutableState<String?>,
    private val noticeState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val exportingState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ErrorNotice(errorOf(errorState))
        noticeOf(noticeState)?.let { Text(it) }
        // Busy and exporting share one bar, so it stays visible while either flag is set.
        if (isBusy(busyState) || isExporting(exportingState)) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
