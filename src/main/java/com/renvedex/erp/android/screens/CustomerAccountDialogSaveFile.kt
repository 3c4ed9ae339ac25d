/*
 * Downloads the file at exportPath through the view model and writes its bytes to the chosen
 * content URI, reporting progress and outcome through the shared busy, error and notice states.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class CustomerAccountDialogSaveFile(
    private val vm: ErpViewModel,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val exportPath: MutableState<String>,
    private val context: Context,
    private val uri: Uri,
    private val notice: MutableState<String>
) {
    /**
     * Clears any earlier error and marks busy before the download starts, so the dialog shows one
     * attempt at a time.
     */
    suspend fun run() {
        busy.value = true; error.value = null
        try {
            val bytes = vm.download(exportPath.value)
            withContext(Dispatchers.IO) {
                // The write runs on the IO dispatcher so the blocking stream write stays off the
                // caller's thread.
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            }
            notice.value = "Ledger CSV saved."
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be shown as an error
            throw e
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Runs on success, failure and cancellation alike, so busy never stays set.
            busy.value = false
        }
    }

}
