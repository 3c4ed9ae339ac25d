/*
 * Holds a key function that maps every item to null.
 */
package com.renvedex.erp.android.screens

private val NullItemKey: (Any?) -> Any? = { null }
