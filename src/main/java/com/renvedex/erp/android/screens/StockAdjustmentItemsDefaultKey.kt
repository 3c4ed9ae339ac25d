/*
 * Returns null for any item, so callers get no per-item key.
 */
package com.renvedex.erp.android.screens

object StockAdjustmentItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
