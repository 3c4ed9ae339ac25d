/*
 * Validates receiving-form data and builds the JSON body for a stock receipt, and formats stock
 * numbers for display. receiptBody checks the header (supplier, line count, text lengths) and then
 * runs receiptLineBody on each saved line. It prefixes any line error with that line's 1-based
 * position. A line that names an existing batch needs only SKU and quantity. A new batch is
 * checked against the flags on the first loaded SKU option. Every rejection is an
 * IllegalArgumentException whose message is meant for the user.
 */
package com.renvedex.erp.android.screens

import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

internal const val inventoryApi = "/api/v1/inventory"

/** Normalise numeric stock values for display. */
internal fun stockNumber(value: Any?): String =
    value?.toString()?.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: "—"

/**
 * Receiver form of stockNumber, so 12.500 shows as 12.5 and null or non-numeric input shows as the
 * dash. The JvmName keeps its JVM signature apart from the top-level function's.
 */
@JvmName("stockNumberOf") internal fun Any?.stockNumber(): String = stockNumber(this)

/** Parses a positive ERP decimal within its quantity scale and range. */
internal fun receiptDecimal(value: String, label: String): BigDecimal {
    val decimal = value.trim().toBigDecimalOrNull()
    // Passes only values from 0.0001 up to, but not including, 100000000000, with at most four
    // decimals after trailing zeros are stripped. So "1.25000" passes with scale 2, while
    // "0.00005" and "100000000000" fail.
    val validRange = decimal != null &&
        decimal >= BigDecimal("0.0001") &&
        decimal.stripTrailingZeros().scale() <= 4 &&
        decimal < BigDecimal("100000000000")
    require(validRange) { "$label must be positive, with at most 4 decimal places." }
    // Cannot throw, because validRange is false whenever decimal is null.
    return decimal!!
}

private fun receiptLineText(source: JSONObject, key: String): String = source.customerText(key).trim()

internal fun receiptLineBody(
    saved: JSONObject,
    today: LocalDate = LocalDate.now(ZoneId.of("Asia/Kolkata")),
): JSONObject {
    val fields = saved.getJSONObject("fields")
    require(receiptLineText(fields, "sku").isNotBlank()) { "Select a mapped product / SKU." }
    val body = JSONObject()
        .put("skuId", receiptLineText(fields, "sku"))
        .put("quantity", receiptDecimal(receiptLineText(fields, "quantity"), "Received quantity"))
    // An existing batch returns a body with only skuId, quantity and existingBatchId, so none of
    // the batch, date, tax or price checks below run.
    if (receiptLineText(fields, "batch").isNotBlank()) {
        return body.put("existingBatchId", receiptLineText(fields, "batch"))
    }
    // Only the first SKU option is read, and its batchManaged and expiryManaged flags decide which
    // fields are required.
    val selected = saved.optJSONArray("skuOptions")?.optJSONObject(0)?.optJSONObject("sku")
        ?: throw IllegalArgumentException("Select the SKU again to load its current options.")
    require(
        !selected.optBoolean("batchManaged") ||
            receiptLineText(fields, "supplierBatch").isNotBlank(),
    ) { "Supplier batch number is required for this SKU." }
    require(receiptLineText(fields, "supplierBatch").length <= 100) {
        "Supplier batch number is too long."
    }
    require(
        !selected.optBoolean("expiryManaged") ||
            receiptLineText(fields, "expiresOn").isNotBlank(),
    ) { "Expiry date is required for this SKU." }
    // LocalDate.parse expects ISO yyyy-MM-dd, and a malformed date throws DateTimeParseException
    // rather than the require messages.
    val manufactured = receiptLineText(fields, "manufacturedOn").takeIf(String::isNotBlank)
        ?.let(LocalDate::parse)
    val expiry = receiptLineText(fields, "expiresOn").takeIf(String::isNotBlank)
        ?.let(LocalDate::parse)
    // Expiry equal to today is accepted. Today comes from the fixed zone in the default argument,
    // not the device zone.
    require(expiry == null || !expiry.isBefore(today)) { "Expired stock cannot be accepted." }
    require(expiry == null || manufactured == null || !expiry.isBefore(manufactured)) {
        "Expiry cannot be before manufacturing date."
    }
    require(receiptLineText(fields, "tax").isNotBlank()) {
        "This SKU needs a tax profile before posting."
    }
    require(receiptLineText(fields, "priceTier").isNotBlank()) { "Select a configured MRP tier." }
    val mrp = receiptDecimal(receiptLineText(fields, "mrp"), "MRP")
    val selling = receiptDecimal(receiptLineText(fields, "sellingPrice"), "Selling price")
    // Equal prices pass: with MRP 100, a selling price of 100 is accepted and 100.01 is rejected.
    require(selling <= mrp) { "Selling price cannot exceed MRP." }
    // existingBatchId is sent as JSON null, and blank optional fields also become JSON null rather
    // than empty strings.
    return body
        .put("existingBatchId", JSONObject.NULL)
        .put("supplierBatchNumber", receiptLineText(fields, "supplierBatch").ifBlank { null } ?: JSONObject.NULL)
        .put("manufacturedOn", manufactured?.toString() ?: JSONObject.NULL)
        .put("expiresOn", expiry?.toString() ?: JSONObject.NULL)
        .put("purchaseCost", receiptDecimal(receiptLineText(fields, "purchaseCost"), "Purchase cost"))
        .put("mrp", mrp)
        .put("sellingPrice", selling)
        .put("taxProfileId", receiptLineText(fields, "tax"))
}

/** Builds the ERP receiving request from the header and mapped lines. */
internal fun receiptBody(payload: JSONObject, id: String): JSONObject {
    require(payload.customerText("supplierId").isNotBlank()) { "Select a supplier." }
    val lines = payload.getJSONArray("lines").objects()
    // An empty lines array is rejected as well as one with more than 200 lines.
    require(lines.size in 1..200) { "A receipt needs 1 to 200 lines." }
    val body = JSONObject()
        .put("requestId", id)
        .put("supplierId", payload.getString("supplierId"))
    listOf(
        Triple("invoice", "supplierInvoiceNumber", 80),
        Triple("po", "externalPoReference", 100),
        Triple("notes", "notes", 500),
    ).forEach { (key, apiField, maxLength) ->
        val value = payload.customerText(key).trim()
        // The message names the field as the editor labels it.
        require(value.length <= maxLength) { "${mapOf("invoice" to "Supplier invoice", "po" to "PO reference", "notes" to "Notes").getValue(key)} is too long." }
        // Text is trimmed before the length check and the blank check, so whitespace-only input is
        // sent as JSON null.
        body.put(apiField, value.ifBlank { JSONObject.NULL })
    }
    body.put(
        "lines",
        JSONArray(
            lines.mapIndexed { index, line ->
                try {
                    receiptLineBody(line)
                } catch (exception: Exception) {
                    throw IllegalArgumentException("Receipt line ${index + 1}: ${exception.message}")
                }
            },
        ),
    )
    return body
}

/**
 * This is the empty shape receiptLineBody reads: a fields object plus a skuOptions array.
 */
internal fun emptyReceiptLine() = JSONObject()
    .put("fields", JSONObject())
    .put("skuOptions", JSONArray())
