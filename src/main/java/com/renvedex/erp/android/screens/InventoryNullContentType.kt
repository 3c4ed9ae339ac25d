/*
 * Gives null as the content type for any item at all.
 */
package com.renvedex.erp.android.screens

object InventoryNullContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
