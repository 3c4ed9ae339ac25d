/*
 * Checks supplier form values and turns them into a JSON body, and tests whether a supplier
 * matches a search query. The supplierFields list decides both which fields get length checks and
 * which keys go into the body.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

/**
 * Each entry is key, label and maximum length, and the list order sets the order of checks.
 */
internal val supplierFields = listOf(
    Triple("name", "Supplier / business name", 180),
    Triple("contactPerson", "Contact person", 140),
    Triple("phone", "Phone", 30),
    Triple("email", "Email", 180),
    Triple("gstin", "GSTIN", 15),
    Triple("paymentTermsDays", "Payment terms (days)", 4),
    Triple("postalCode", "Postal code", 12),
    Triple("addressLine", "Address", 300),
    Triple("city", "City", 100),
    Triple("state", "State", 100)
)

internal fun supplierBody(values: Map<String, String>): JSONObject {
    // Missing keys count as empty, and every check sees trimmed text.
    fun value(key: String) = values[key].orEmpty().trim()
    if (value("name").isEmpty()) throw IllegalArgumentException("Enter the supplier / business name.")
    supplierFields.forEach { (key, label, max) ->
        if (value(key).length > max) throw IllegalArgumentException("$label is too long (maximum $max characters).")
    }
    // Blank terms count as 0, so "30" gives 30 while "3.5" throws.
    val terms = value("paymentTermsDays").ifBlank { "0" }.toIntOrNull()
        ?: throw IllegalArgumentException("Payment terms must be a whole number from 0 to 3650 days.")
    if (terms !in 0..3650) throw IllegalArgumentException("Payment terms must be a whole number from 0 to 3650 days.")
    // The GSTIN must be exactly 15 letters or digits, and its case is left as typed.
    if (value("gstin").isNotEmpty() && !Regex("[0-9A-Za-z]{15}").matches(value("gstin"))) {
        throw IllegalArgumentException("GSTIN must contain 15 letters and digits.")
    }
    // This only needs one @ with non-space text on each side, so "a@b" passes.
    if (value("email").isNotEmpty() && !Regex("[^\\s@]+@[^\\s@]+").matches(value("email"))) {
        throw IllegalArgumentException("Enter a valid email address.")
    }
    return JSONObject().apply {
        // Terms go in as an int, and empty fields go in as JSON null.
        supplierFields.forEach { (key) ->
            if (key == "paymentTermsDays") put(key, terms) else put(key, value(key).ifEmpty { JSONObject.NULL })
        }
    }
}

/**
 * The five fields are joined with spaces and searched without regard to case, so a query can span
 * two neighbouring fields and a blank query matches every supplier.
 */
internal fun supplierMatches(supplier: JSONObject, query: String): Boolean =
    listOf("name", "code", "contactPerson", "phone", "gstin").joinToString(" ") {
        supplier.customerText(it)
    }.contains(query.trim(), ignoreCase = true)
