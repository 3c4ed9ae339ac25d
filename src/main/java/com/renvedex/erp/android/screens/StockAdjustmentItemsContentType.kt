/*
 * Supplies each index's content type by applying contentType to items[index].
 */
package com.renvedex.erp.android.screens

class StockAdjustmentItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
