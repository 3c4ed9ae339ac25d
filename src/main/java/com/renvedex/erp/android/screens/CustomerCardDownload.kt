package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a customer card received as raw bytes to the given document [uri].
 *
 * The file write runs on [Dispatchers.IO]; the busy/notice/error states are
 * updated on the caller's dispatcher. Cancellation is rethrown, any other
 * failure is reported through [detailError].
 */
internal suspend fun downloadCustomerCard(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    notice: MutableState<String?>,
    detailError: MutableState<String?>,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) { writeCustomerCard(context, uri, bytes) }
        notice.value = "Customer card downloaded."
    } catch (e: CancellationException) {
        // Rethrown rather than reported so the caller's cancellation propagates; the generic
        // Exception branch below would otherwise swallow it and show a cancellation message as an
        // error.
        throw e
    } catch (e: Exception) {
        // The message may be null, which clears any previous error text.
        detailError.value = e.message
    } finally {
        // Cleared in finally so busy resets on success, failure and cancellation alike.
        busy.value = false
    }
}

/**
 * Writes the card bytes to the document [uri]. A null stream from the resolver is turned into an
 * error so the user sees a message instead of a silent no-op.
 */
internal fun writeCustomerCard(context: Context, uri: Uri, bytes: ByteArray) {
    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IllegalStateException("Could not open the selected file.")
}
