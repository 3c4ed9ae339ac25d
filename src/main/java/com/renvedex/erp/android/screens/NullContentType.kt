/*
 * A content type function that ignores its argument and always returns null.
 */
package com.renvedex.erp.android.screens

val NullContentType: (Any?) -> Nothing? = { null }
