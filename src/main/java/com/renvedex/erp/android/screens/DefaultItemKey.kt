/*
 * Key function that ignores its item and always returns null.
 */
package com.renvedex.erp.android.screens

private object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
