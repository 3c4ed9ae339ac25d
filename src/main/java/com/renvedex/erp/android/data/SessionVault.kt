package com.renvedex.erp.android.data

import android.content.Context

/**
 * Keeps the serialized session cookie of each server in plain SharedPreferences; "[]" means no
 * session.
 */
class SessionVault(context: Context) {
    private val preferences = context.getSharedPreferences("erp_session", Context.MODE_PRIVATE)

    fun load(url: String): String = preferences.getString("session|$url", null) ?: "[]"

    fun save(url: String, serialized: String) = preferences.edit().putString("session|$url", serialized).apply()

    fun setServer(url: String) = preferences.edit().putString("server", url).apply()
}
