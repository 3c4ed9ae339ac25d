/*
 * Turns product form text into validated JSON request bodies and derives selling prices from MRP
 * and discount. skuValues fills the edit form from a SKU object, and skuBody reads the same keys
 * back, checks them and prices them through productRate. storePriceBody runs productRate on each
 * tier only as a check. Every failed check throws IllegalArgumentException carrying a user-facing
 * message. productCsvCell quotes one export value and prefixes a formula-like value with an
 * apostrophe.
 */
package com.renvedex.erp.android.screens

import java.math.BigDecimal
import java.math.RoundingMode

import org.json.JSONArray
import org.json.JSONObject

/** Computes the selling price from MRP and discount percent, rounded to 2 places. */
fun productRate(mrp: String, discount: String): BigDecimal {
    val mrpValue = mrp.toBigDecimalOrNull()
    val discountValue = discount.toBigDecimalOrNull()
    require(mrpValue != null && mrpValue.signum() >= 0) { "Enter a valid MRP." }
    require(discountValue != null && discountValue in BigDecimal.ZERO..BigDecimal(100)) { "Discount must be between 0 and 100%." }
    // Example: MRP 199.99 at 12.5% gives 199.99 × 87.5 = 17499.125, then 174.99125 after dividing
    // by 100, rounded half-up to 174.99; division by 100 always terminates, so the unscaled divide
    // cannot throw.
    return mrpValue.multiply(BigDecimal(100).subtract(discountValue))
        .divide(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP)
}

/** Converts one SKU into editable text-field values. */
fun skuValues(sku: JSONObject?): Map<String, String> {
    val result = mutableMapOf<String, String>()
    listOf("variantName", "size", "colour", "weight", "hsnCode", "costPrice", "mrp", "rewardRateOverride")
        .forEach { result[it] = sku?.customerText(it).orEmpty() }
    // A blank or missing discount shows as "0", so an untouched form still passes the 0 to 100
    // check.
    result["discountPercent"] = sku?.customerText("discountPercent")?.ifBlank { null } ?: "0"
    // Unit and tax profile ids come from nested objects; if either object is absent the field is
    // empty, which skuBody rejects.
    result["unitId"] = sku?.optJSONObject("unit")?.customerText("id").orEmpty()
    result["taxProfileId"] = sku?.optJSONObject("taxProfile")?.customerText("id").orEmpty()
    return result
}

/** Validates SKU form values and builds the request body. */
fun skuBody(values: Map<String, String>, batch: Boolean, expiry: Boolean): JSONObject {
    fun value(name: String) = values[name].orEmpty().trim()
    require(value("unitId").isNotBlank() && value("taxProfileId").isNotBlank()) { "Select base unit and tax profile." }
    val cost = value("costPrice").toBigDecimalOrNull(); require(cost != null && cost.signum() >= 0) { "Enter a non-negative cost price." }
    // HSN is optional, but when given the whole text must be exactly 4, 6 or 8 digits.
    require(value("hsnCode").isBlank() || value("hsnCode").matches(Regex("\\d{4}|\\d{6}|\\d{8}"))) { "HSN must contain 4, 6 or 8 digits." }
    // productRate has already rejected unparsable MRP and discount text, so the BigDecimal
    // constructors below cannot fail on it.
    val selling = productRate(value("mrp"), value("discountPercent"))
    val body = JSONObject()
        .put("variantName", value("variantName").ifBlank { null } ?: JSONObject.NULL)
        .put("size", value("size").ifBlank { null } ?: JSONObject.NULL)
        .put("colour", value("colour").ifBlank { null } ?: JSONObject.NULL)
        .put("hsnCode", value("hsnCode").ifBlank { null } ?: JSONObject.NULL)
        .put("unitId", value("unitId")).put("taxProfileId", value("taxProfileId"))
        .put("costPrice", cost)
        .put("mrp", BigDecimal(value("mrp")))
        .put("discountPercent", BigDecimal(value("discountPercent")))
        .put("sellingPrice", selling)
    listOf("weight", "rewardRateOverride").forEach {
        val text = value(it); val number = text.toBigDecimalOrNull()
        // Blank values pass and are sent as JSON null; weight only needs to be non-negative, while
        // the reward override is capped at 100.
        require(text.isBlank() || (number != null && number.signum() >= 0 && (it != "rewardRateOverride" || number <= BigDecimal(100)))) {
            "Enter a valid ${if (it == "weight") "weight" else "reward override from 0 to 100%"}."
        }
        body.put(it, if (text.isBlank()) JSONObject.NULL else number)
    }
    return body.put("batchManaged", batch).put("expiryManaged", expiry)
}

/** Builds the store price body with a sale limit and unique MRP tiers. */
fun storePriceBody(enabled: Boolean, maximum: String, tiers: List<Pair<String, String>>): JSONObject {
    val limit = maximum.trim().toBigDecimalOrNull()
    // Because && binds tighter than ||, a blank maximum means unlimited, and any other text must
    // parse to at least 0.0001.
    require(maximum.isBlank() || limit != null && limit >= BigDecimal("0.0001")) {
        "Sale limit must be positive, or blank for unlimited."
    }
    require(tiers.isNotEmpty()) { "Add at least one MRP tier." }
    val seen = linkedSetOf<BigDecimal>()
    val rows = JSONArray()
    tiers.forEach { (mrp, discount) ->
        productRate(mrp, discount)
        // Tiers are compared after rounding to 2 places, so 100, 100.00 and 100.004 all become
        // 100.00 and count as duplicates.
        require(seen.add(BigDecimal(mrp).setScale(2, RoundingMode.HALF_UP))) { "Each MRP tier must be unique." }
        // The body keeps the unrounded MRP as entered.
        rows.put(JSONObject().put("mrp", BigDecimal(mrp)).put("discountPercent", BigDecimal(discount)))
    }
    return JSONObject().put("enabled", enabled)
        .put("maximumSaleQuantity", if (maximum.isBlank()) JSONObject.NULL else limit)
        .put("tiers", rows)
}

/** Quotes catalogue CSV while neutralising spreadsheet formulas. */
fun productCsvCell(value: String) = "\"${
    (if (value.trimStart().firstOrNull() in listOf('=', '+', '-', '@', '\t', '\r')) "'$value" else value).replace("\"", "\"\"")
}\""
