package com.renvedex.erp.android.screens

/**
 * Returns null for every item, so a lazy list given this as its key falls back to position-based
 * keys.
 */
class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
