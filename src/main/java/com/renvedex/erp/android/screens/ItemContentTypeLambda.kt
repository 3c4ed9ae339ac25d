/*
 * Turns an item content-type function into an index lookup, applying contentType to items[index].
 */
package com.renvedex.erp.android.screens

private class ItemContentTypeLambda(private val items: List<Any?>, private val contentType: Function1<Any?, Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
