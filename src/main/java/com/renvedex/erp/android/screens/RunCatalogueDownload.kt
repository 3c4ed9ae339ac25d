/*
 * Writes catalogue bytes to a chosen URI off the main thread. The exporting flag stays raised
 * while the write runs, and success is reported through notice and failure through error.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runCatalogueDownload(exporting: MutableState<Boolean>, context: Context, uri: Uri, bytes: ByteArray, notice: MutableState<String?>, error: MutableState<String?>) {
    exporting.value = true
    try {
        withContext(Dispatchers.IO) { writeCatalogueBytes(context, uri, bytes) }
        notice.value = "Catalogue page downloaded."
    } catch (err: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw err
    } catch (err: Exception) {
        error.value = err.message
    } finally {
        // Runs after success, failure and cancellation alike, so the flag is always cleared.
        exporting.value = false
    }
}
