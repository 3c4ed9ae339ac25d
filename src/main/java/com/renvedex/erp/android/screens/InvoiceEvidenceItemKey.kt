/*
 * Gives the key of the item at a given index.
 */
package com.renvedex.erp.android.screens

private class InvoiceEvidenceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
