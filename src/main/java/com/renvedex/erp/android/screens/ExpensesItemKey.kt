/*
 * Maps a list index to key(items[index]), turning a per-item key lambda into an index lookup.
 */
package com.renvedex.erp.android.screens

private class ExpensesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) :
    (Int) -> Any {
    override operator fun invoke(index: kotlin.Int) = key(items[index])
}
