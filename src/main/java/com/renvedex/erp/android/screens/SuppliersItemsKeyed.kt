/*
 * Maps a list index to the key computed from that item.
 */
package com.renvedex.erp.android.screens

class SuppliersItemsKeyed(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
