/*
 * Turns a key rule for items into a lookup by list index.
 */
package com.renvedex.erp.android.screens

class IndexedKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
