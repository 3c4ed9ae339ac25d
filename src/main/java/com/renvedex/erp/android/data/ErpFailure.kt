/*
 * Failure carrying the HTTP status and the server's error code.
 */
package com.renvedex.erp.android.data

class ErpFailure(val status: Int, val code: String, message: String) : Exception(message)
