/*
 * Writes supplier export bytes to a chosen Uri on the IO dispatcher and reports the outcome
 * through state holders. Success goes to notice, and an exception message, or a fallback, goes to
 * error. exporting is cleared in finally on every path, including cancellation.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSupplierDownload(
    context: Context,
    destination: Uri,
    contents: ByteArray,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    exporting: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            writeSupplierData(context, destination, contents)
        }
        // Reached only after withContext returns, so the notice appears only once the write has
        // finished.
        notice.value = "Supplier data downloaded."
    } catch (e: CancellationException) {
        // Cancellation must reach the caller instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Download failed."
    } finally {
        exporting.value = false
    }
}
