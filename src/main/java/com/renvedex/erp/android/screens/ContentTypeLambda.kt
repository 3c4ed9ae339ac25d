/*
 * Wraps an item-based content-type function so it can be asked by list index instead.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

internal class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws from the list lookup before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
