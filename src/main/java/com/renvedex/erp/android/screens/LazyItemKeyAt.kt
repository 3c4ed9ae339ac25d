/*
 * Maps a list index to the key computed for the item there.
 */
package com.renvedex.erp.android.screens

class LazyItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
