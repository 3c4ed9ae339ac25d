/*
 * Decodes raw image bytes into a Bitmap, giving null when they cannot be decoded.
 */
package com.renvedex.erp.android.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private suspend fun decodeCardBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
