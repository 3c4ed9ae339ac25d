/*
 * Helpers for schema-driven forms and record lists built on org.json. defaults builds a starting
 * payload from a list of Field descriptions, and validate checks the edited payload against the
 * same list, both recursing through child fields. records, recordTitle and recordId pull rows out
 * of a response and choose a display label and key for each row.
 */
package com.renvedex.erp.android.screens

import java.net.URLEncoder
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not JSON objects are dropped, so the result can be shorter than length().
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
@JvmName("objectsOf") fun objects(array: JSONArray): List<JSONObject> = array.objects()

/**
 * A missing key or non-array value gives an empty list, and each entry is converted to its string
 * form.
 */
fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList()

/**
 * Splits camelCase and snake or kebab names into words, but only the first letter is capitalised,
 * so "salaryMonth" becomes "Salary Month" while "work_date" becomes "Work date".
 */
fun human(value: String): String =
    value.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
        .replace('_', ' ').replace('-', ' ')
        .replaceFirstChar { it.uppercase() }
@JvmName("humanText") fun String.human(): String = human(this)

/**
 * URLEncoder form-encodes a space as "+", so swapping it for "%20" suits paths and queries; a
 * literal "+" was already turned into "%2B".
 */
fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
@JvmName("encodeText") fun String.encode(): String = encode(this)

/**
 * A request id field gets a new UUID on every call, even if it has a default. Fields with no
 * default that are not boolean, list or object are left out.
 */
fun defaults(fields: List<Field>): JSONObject = JSONObject().apply {
    fields.forEach { field ->
        if (field.name in listOf("requestId", "request_id")) put(field.name, UUID.randomUUID().toString())
        else when {
            field.default != null -> put(field.name, field.default)
            field.type == "boolean" -> put(field.name, false)
            field.type == "list" -> put(field.name, JSONArray())
            field.type == "object" -> put(field.name, defaults(field.children))
        }
    }
}

/**
 * Throws on the first failing field, in list order, and nested objects and list items are checked
 * against the children.
 */
fun validate(fields: List<Field>, data: JSONObject) {
    fields.forEach { field ->
        val value = data.opt(field.name)
        // An empty JSONObject prints as "{}", which is not blank, so it passes the required check.
        if (field.required && (value == null || value == JSONObject.NULL || value.toString().isBlank() || value is JSONArray && value.length() == 0))
            throw IllegalArgumentException("${field.label} is required.")
        // Format checks run only on non-blank values, so an optional empty field is accepted.
        if (value != null && value != JSONObject.NULL && value.toString().isNotBlank()) {
            if (field.type == "number" && value.toString().toBigDecimalOrNull() == null)
                throw IllegalArgumentException("Enter a valid number for ${field.label}.")
            if (field.type == "date" && runCatching { LocalDate.parse(value.toString()) }.isFailure)
                throw IllegalArgumentException("Use YYYY-MM-DD for ${field.label}.")
            if (field.type == "month" && runCatching { YearMonth.parse(value.toString()) }.isFailure)
                throw IllegalArgumentException("Use YYYY-MM for ${field.label}.")
            if (value is JSONObject) validate(field.children, value)
            if (value is JSONArray && field.children.isNotEmpty()) value.objects().forEach { validate(field.children, it) }
        }
    }
}

// A bare array, or the first array found under one of the usual wrapper keys.
fun records(data: Any?): List<JSONObject> = when (data) {
    is JSONArray -> data.objects()
    is JSONObject -> listOf("content", "items", "rows", "results", "records").firstNotNullOfOrNull { data.optJSONArray(it)?.objects() } ?: emptyList()
    else -> emptyList()
}
@JvmName("recordsOf") fun Any?.records(): List<JSONObject> = records(this)

/**
 * optString gives "null" for a JSON null, so that text is skipped like a blank one.
 */
fun recordTitle(row: JSONObject): String = listOf(
    "name", "fullName", "displayName", "businessName", "productName", "supplierName", "categoryName", "brandName",
    "invoiceNumber", "receiptNumber", "draftNumber", "reference", "title", "description", "skuCode", "code",
    "templateCode", "salary_month", "work_date", "date", "status",
).firstNotNullOfOrNull { row.optString(it).takeIf { item -> item.isNotBlank() && item != "null" } } ?: "Details"

/**
 * Returns an empty string when no key has a usable value.
 */
fun recordId(row: JSONObject): String = listOf("id", "publicId", "invoiceId", "sessionId", "skuId", "customerId", "code", "key")
    .firstNotNullOfOrNull { row.optString(it).takeIf { item -> item.isNotBlank() && item != "null" } }.orEmpty()
