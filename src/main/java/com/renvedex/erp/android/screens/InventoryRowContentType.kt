/*
 * Maps a list index to its item's content type via contentType.
 */
package com.renvedex.erp.android.screens

class InventoryRowContentType(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
