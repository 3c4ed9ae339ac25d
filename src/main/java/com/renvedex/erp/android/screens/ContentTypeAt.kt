/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.renvedex.erp.android.screens

internal class ContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
