/*
 * Turns an item-based key function into an index lookup over items.
 */
package com.renvedex.erp.android.screens

import kotlin.jvm.internal.Lambda

class StockTransferItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? = key(items[index])
}
