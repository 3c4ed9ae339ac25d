/*
 * A key function that returns null for every item, whatever it receives.
 */
package com.renvedex.erp.android.screens

private val RecordNullKey: (Any?) -> Any? = { null }
