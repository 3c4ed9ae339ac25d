/*
 * A content-type function that returns null for every item.
 */
package com.renvedex.erp.android.screens

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
