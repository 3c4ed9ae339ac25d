/*
 * Writes prepared bytes to a chosen content URI on the IO dispatcher, then reports the outcome
 * through Compose state.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportFilteredProducts(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    exporting: MutableState<Boolean>
) {
    try {
        // State writes happen after this returns, on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        }
        notice.value = "Filtered products exported."
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs after success or failure, so the exporting flag is cleared in both cases.
        exporting.value = false
    }
}
