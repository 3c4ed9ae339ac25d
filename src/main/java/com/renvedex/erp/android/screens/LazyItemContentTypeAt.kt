/*
 * Maps a list index to the content type its item yields from contentType.
 */
package com.renvedex.erp.android.screens

class LazyItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
