/*
 * Turns a per-item key function into a lookup by position in items.
 */
package com.renvedex.erp.android.screens

private class ActionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
