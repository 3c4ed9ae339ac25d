package com.renvedex.erp.android.screens

import android.content.Context

/**
 * Keeps one pending request per key on the device, so a post whose answer never arrived can be
 * retried with the same request after the app restarts. An empty value means nothing is pending.
 */
class CheckoutJournal(context: Context, private val key: String) {
    private val preferences = context.getSharedPreferences("checkout_journal", Context.MODE_PRIVATE)

    fun read(): String = preferences.getString(key, null).orEmpty()

    fun save(value: String) {
        preferences.edit().putString(key, value).commit()
    }
}
