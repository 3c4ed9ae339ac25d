/*
 * Default content-type function that gives every item a null type.
 */
package com.renvedex.erp.android.screens

internal object ProductsItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
