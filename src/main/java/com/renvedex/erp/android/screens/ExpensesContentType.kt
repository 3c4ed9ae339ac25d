/*
 * Maps a list index to contentType(items[index]), turning a per-item lambda into an index lookup.
 */
package com.renvedex.erp.android.screens

private class ExpensesContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override operator fun invoke(index: kotlin.Int) = contentType(items[index])
}
