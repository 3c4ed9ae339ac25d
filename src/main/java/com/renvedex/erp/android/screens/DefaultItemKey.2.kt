package com.renvedex.erp.android.screens

/**
 * Key function that returns null for every item.
 */
internal object DefaultItemKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
