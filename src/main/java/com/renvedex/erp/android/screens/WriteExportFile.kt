/*
 * Writes the export bytes to the given content URI on the IO dispatcher, then sets a notice on
 * success or the exception's message on failure; exporting is reset to false either way.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun writeExportFile(context: Context, uri: Uri, data: ByteArray, notice: MutableState<String>, error: MutableState<String?>, exporting: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) { requireNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(data) } }
        notice.value = "Data downloaded."
    } catch (failure: Exception) {
        error.value = failure.message
    } finally { exporting.value = false }
}
