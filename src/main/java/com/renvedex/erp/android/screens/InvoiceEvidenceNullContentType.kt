/*
 * Assigns a null content type to every item regardless of value.
 */
package com.renvedex.erp.android.screens

private object InvoiceEvidenceNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
