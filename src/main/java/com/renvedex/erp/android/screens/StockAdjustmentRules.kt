/*
 * Builds and validates the JSON request bodies for stock adjustments, and decides who may approve
 * one. adjustmentBody checks the batch, type and reason first. It then adds either a corrected
 * expiry date or a quantity, plus a purchase ledger treatment for physical increases. Every failed
 * check throws IllegalArgumentException with a message meant for the user. canApproveAdjustment
 * allows approval only with the approve permission, on a pending row, by someone other than the
 * requester, and adjustmentDecisionBody builds the approve or reject payload.
 */
package com.renvedex.erp.android.screens

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

const val adjustmentApi = "/api/v1/stock-adjustments"
/**
 * Each pair is a code and its label, and adjustmentBody accepts only a code that appears as a
 * first element here.
 */
val adjustmentTypes = listOf(
    "PHYSICAL_INCREASE" to "Physical count increase",
    "PHYSICAL_DECREASE" to "Physical count decrease",
    "DAMAGED" to "Move to damaged",
    "EXPIRED" to "Move to expired",
    "THEFT_SHORTAGE" to "Theft / shortage",
    "DATA_CORRECTION_INCREASE" to "Data correction increase",
    "DATA_CORRECTION_DECREASE" to "Data correction decrease",
    "EXPIRY_DATE_CORRECTION" to "Expiry date correction",
)
val purchaseTreatments = listOf(
    "DIRECT_PURCHASE" to "New purchase without PO/GRN",
    "ALREADY_RECORDED_PO_GRN" to "Already recorded through PO/GRN",
)

/**
 * The today parameter defaults to the current date in the Asia/Kolkata zone, and callers can pass
 * a fixed date instead.
 */
internal fun adjustmentBody(
    batch: JSONObject?,
    type: String,
    quantity: String,
    expiry: String,
    treatment: String,
    reason: String,
    requestId: String,
    today: LocalDate = LocalDate.now(ZoneId.of("Asia/Kolkata")),
): JSONObject {
    if (batch == null || batch.customerText("id").isBlank()) throw IllegalArgumentException("Select an exact batch.")
    if (adjustmentTypes.none { it.first == type }) throw IllegalArgumentException("Select an adjustment type.")
    // The reason is trimmed before both checks, so a whitespace-only reason fails and surrounding
    // spaces don't count toward the 500 limit.
    if (reason.trim().isBlank() || reason.trim().length > 500) throw IllegalArgumentException("Enter a reason (maximum 500 characters).")
    val body = JSONObject().put("requestId", requestId)
        .put("batchId", batch.getString("id"))
        .put("type", type)
        .put("reason", reason.trim())
    // An expiry correction sends no quantity, and every other type sends a quantity and ignores
    // the expiry argument.
    if (type == "EXPIRY_DATE_CORRECTION") {
        val corrected = runCatching { LocalDate.parse(expiry) }.getOrNull()
            ?: throw IllegalArgumentException("Select a corrected expiry date.")
        // A corrected date equal to today is accepted, and only earlier dates are rejected.
        if (corrected.isBefore(today)) throw IllegalArgumentException("Corrected expiry cannot be in the past.")
        // This compares the parsed date's ISO-8601 text with the stored text, so a stored value
        // written in another format never counts as equal.
        if (corrected.toString() == batch.customerText("expiresOn"))
            throw IllegalArgumentException("Corrected expiry must differ from the current expiry date.")
        val manufactured = batch.customerText("manufacturedOn").takeIf { it.isNotBlank() }?.let(LocalDate::parse)
        if (manufactured != null && corrected.isBefore(manufactured))
            throw IllegalArgumentException("Expiry cannot be before the manufacturing date.")
        body.put("requestedExpiryDate", corrected.toString())
    } else {
        body.put("quantity", receiptDecimal(quantity, "Quantity"))
    }
    // The treatment is required and sent only for PHYSICAL_INCREASE, and it is ignored for all
    // other types.
    if (type == "PHYSICAL_INCREASE") {
        if (purchaseTreatments.none { it.first == treatment }) throw IllegalArgumentException("Select purchase ledger treatment.")
        body.put("purchaseLedgerTreatment", treatment)
    }
    return body
}

/**
 * A blank userId always returns false, and the requestedBy comparison stops users approving their
 * own requests.
 */
internal fun canApproveAdjustment(
    row: JSONObject,
    permissions: Set<String>,
    userId: String,
): Boolean = "STOCK_ADJUSTMENT_APPROVE" in permissions &&
    row.customerText("status") == "PENDING" &&
    userId.isNotBlank() &&
    row.customerText("requestedBy") != userId

internal fun adjustmentDecisionBody(approve: Boolean, reason: String): JSONObject {
    if (!approve && reason.trim().isBlank()) throw IllegalArgumentException("Enter a rejection reason.")
    if (reason.trim().length > 500) throw IllegalArgumentException("Reason must not exceed 500 characters.")
    // Putting a Kotlin null would make org.json drop the key, so JSONObject.NULL keeps "reason"
    // present as an explicit null when the reason is blank.
    return JSONObject().put("reason", reason.trim().ifBlank { null } ?: JSONObject.NULL)
}
