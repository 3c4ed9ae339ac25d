/*
 * Maps a list index to its item's key through the given function.
 */
package com.renvedex.erp.android.screens

class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
