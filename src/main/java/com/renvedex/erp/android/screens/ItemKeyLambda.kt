/*
 * Maps an index to a key by applying key to items[index].
 */
package com.renvedex.erp.android.screens

private class ItemKeyLambda(private val items: List<Any?>, private val key: Function1<Any?, Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
