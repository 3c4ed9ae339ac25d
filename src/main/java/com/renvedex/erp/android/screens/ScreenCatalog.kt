/*
 * Reads the bundled screen catalog asset once, at construction, and answers which endpoints of a
 * titled screen the given permissions allow.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class ScreenCatalog(
    context: Context,
) {
    /**
     * A missing asset or malformed JSON makes construction throw.
     */
    private val screens: List<JSONObject> =
        context.assets
            .open("screen_catalog.json")
            .bufferedReader()
            .use {
                JSONArray(it.readText())
            }.objects()

    /**
     * An unknown title gives an empty list, while a matching screen without an endpoints array
     * throws, since getJSONArray is used.
     */
    fun endpoints(
        title: String,
        permissions: Set<String>,
    ): List<Endpoint> =
        screens
            .firstOrNull { it.optString("title") == title }
            ?.getJSONArray("endpoints")
            ?.objects()
            ?.map(::Endpoint)
            ?.filter { it.allowed(permissions) }
            .orEmpty()
}
