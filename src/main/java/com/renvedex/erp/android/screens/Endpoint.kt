/*
 * Wraps a JSON endpoint description: it exposes its fields, path placeholders and flags, checks a
 * permission set against it, and builds a request URL by filling the placeholders and appending
 * non-blank query values.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

data class Endpoint(val source: JSONObject) {
    val id = source.getString("id")
    val label = source.getString("label")
    val path = source.getString("path")
    val verb = source.getString("verb")
    val fields = source.optJSONArray("fields")?.objects()?.map(::Field).orEmpty()
    val query = source.optJSONArray("query")?.objects()?.map(::Field).orEmpty()
    // Names of the {name} or {name:pattern} placeholders in the path.
    val parameters = Regex("\\{([^}:]+)(?::[^}]+)?\\}").findAll(path).map { it.groupValues[1] }.toList()
    val download = source.optBoolean("download")
    val multipart = source.optBoolean("multipart")

    fun allowed(permissions: Set<String>): Boolean {
        val required = source.strings("permissions")
        // With allPermissions, every listed code is needed; otherwise any one code suffices, and
        // an empty list allows everyone.
        return if (source.optBoolean("allPermissions")) required.all(permissions::contains) else required.isEmpty() || required.any(permissions::contains)
    }

    fun url(parameters: Map<String, String>, query: JSONObject): String {
        var value = path
        this.parameters.forEach { key ->
            val raw = parameters[key].orEmpty()
            // Every placeholder needs a non-blank value, or building the URL fails with a message
            // naming it.
            if (raw.isBlank()) throw IllegalArgumentException("Select ${key.human().removeSuffix(" Id")} first.")
            // Both {id} and {id:[0-9]+} become the encoded value.
            value = value.replace(Regex("\\{${Regex.escape(key)}(?::[^}]+)?\\}"), raw.encode())
        }
        val queryText = query.keys().asSequence().mapNotNull { key ->
            val raw = query.opt(key)?.takeUnless { it == JSONObject.NULL }?.toString().orEmpty()
            raw.takeIf(String::isNotBlank)?.let { "${key.encode()}=${it.encode()}" }
        }.joinToString("&")
        return if (queryText.isEmpty()) value else "$value?$queryText"
    }
}
