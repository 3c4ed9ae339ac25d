/*
 * Writes a byte array to a content URI through the content resolver.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri

internal fun writeCatalogueBytes(context: Context, uri: Uri, bytes: ByteArray) {
    val output = context.contentResolver.openOutputStream(uri) ?: throw IllegalArgumentException("Required value was null.")
    // use closes the stream even when the write throws.
    output.use { it.write(bytes) }
}
