package com.renvedex.erp.android.screens

/**
 * Always returns null, whatever the item, so no item is given a key.
 */
internal class NoItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
