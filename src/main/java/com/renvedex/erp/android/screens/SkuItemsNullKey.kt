/*
 * A function that ignores its argument and always returns null.
 */
package com.renvedex.erp.android.screens

private val SkuItemsNullKey: (Any?) -> Nothing? = { null }
