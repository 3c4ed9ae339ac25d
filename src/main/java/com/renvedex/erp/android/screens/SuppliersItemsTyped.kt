/*
 * Maps a list index to the content type computed from that item.
 */
package com.renvedex.erp.android.screens

class SuppliersItemsTyped(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
