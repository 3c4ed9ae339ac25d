/*
 * Looks up the item at an index and returns its computed key.
 */
package com.renvedex.erp.android.screens

private class KeyOfItemAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
