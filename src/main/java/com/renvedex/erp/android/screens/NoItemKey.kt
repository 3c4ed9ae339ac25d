/*
 * Key function that ignores its argument and always returns null.
 */
package com.renvedex.erp.android.screens

private object NoItemKey : (Any) -> Any? {
    override operator fun invoke(it: kotlin.Any) = null
}
