/*
 * Writes all bytes to uri through the content resolver. A null stream throws
 * IllegalArgumentException, and use closes the stream.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri

internal suspend fun writeProductTradeFile(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
) {
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { stream -> stream.write(bytes) }
}
