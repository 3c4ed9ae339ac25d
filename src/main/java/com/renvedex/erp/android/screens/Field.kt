/*
 * Wraps one JSON field description; scalar properties are read once, while nested fields and the
 * default are re-read on each access.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

data class Field(val source: JSONObject) {
    /**
     * getString throws if "name" is absent, so every field needs one.
     */
    val name = source.getString("name")
    // Well-known filter parameters always get a fixed label.
    val label: String = when (name) {
        "q", "search" -> "Search"
        "from" -> "From date"
        "to" -> "To date"
        else -> source.optString("label", human(name))
    }
    val type = source.optString("type", "text")
    val required = source.optBoolean("required")
    val secret = source.optBoolean("secret")
    val options = source.strings("options")
    /**
     * A missing "fields" array yields an empty list.
     */
    val children: List<Field> get() = source.optJSONArray("fields")?.objects()?.map(::Field).orEmpty()
    /**
     * An explicit JSON null counts as no default.
     */
    val default: Any? get() = source.opt("default").takeIf { it != null && it != JSONObject.NULL }
}
