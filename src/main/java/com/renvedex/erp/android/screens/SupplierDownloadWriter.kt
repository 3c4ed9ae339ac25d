/*
 * Opens a stream for the Uri through the content resolver and writes all bytes; use closes it even
 * if the write throws.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri

import kotlin.io.use

internal fun writeSupplierData(
    context: Context,
    destination: Uri,
    contents: ByteArray
) {
    val output = context.contentResolver.openOutputStream(destination)
        ?: throw IllegalArgumentException("Required value was null.")
    output.use { it.write(contents) }
}
