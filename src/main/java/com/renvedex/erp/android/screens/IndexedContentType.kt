/*
 * Turns a content type rule for items into a lookup by list index.
 */
package com.renvedex.erp.android.screens

class IndexedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
