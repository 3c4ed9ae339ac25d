/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.renvedex.erp.android.screens

private class ContentTypeOfItemAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
