/*
 * Validates and serializes stock audit creation, counted quantities and workflow decisions, and
 * picks the actions shown for an audit. The audit's status drives every decision here. COUNTING
 * and RECOUNT audits accept counts and hide book quantities when the count is blind. SUBMITTED
 * audits can be sent for recount or approved. Each failed check throws IllegalArgumentException
 * with a message meant for the user.
 */
package com.renvedex.erp.android.screens

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

const val stockAuditApi = "/api/v1/stock-audits"
val stockAuditScopes = listOf(
    "ALL_ACTIVE_BATCHES" to "All active inventory",
    "CATEGORY" to "One category",
    "SELECTED_PRODUCTS" to "Selected products",
)

internal fun stockAuditBody(
    scope: String,
    category: String,
    products: List<String>,
    blind: Boolean,
    reason: String,
): JSONObject {
    if (stockAuditScopes.none { it.first == scope }) throw IllegalArgumentException("Select an audit scope.")
    if (reason.trim().isBlank() || reason.trim().length > 500) {
        throw IllegalArgumentException("Enter a reason / purpose (maximum 500 characters).")
    }
    if (scope == "CATEGORY" && category.isBlank()) throw IllegalArgumentException("Select a category.")
    if (scope == "SELECTED_PRODUCTS" && products.all(String::isBlank)) {
        throw IllegalArgumentException("Select at least one product.")
    }
    // categoryId is an explicit null unless the scope is CATEGORY. For SELECTED_PRODUCTS, blanks
    // are removed and duplicates dropped, so ["A","","A","B"] becomes ["A","B"]. batchIds is
    // always empty.
    return JSONObject()
        .put("scopeType", scope)
        .put("categoryId", if (scope == "CATEGORY") category else JSONObject.NULL)
        .put("productIds", JSONArray(if (scope == "SELECTED_PRODUCTS") products.filter(String::isNotBlank).distinct() else emptyList<String>()))
        .put("batchIds", JSONArray())
        .put("blindCount", blind)
        .put("reason", reason.trim())
}

internal fun stockAuditCount(value: String): BigDecimal {
    val number = value.trim().toBigDecimalOrNull()
    // stripTrailingZeros means "1.50000" has scale 1 and passes, while "1.23456" has scale 5 and
    // fails. The upper bound is exclusive, so 10^14 itself is rejected.
    if (number == null || number < BigDecimal.ZERO || number.stripTrailingZeros().scale() > 4 ||
        number >= BigDecimal("100000000000000")
    ) throw IllegalArgumentException("Enter a non-negative physical quantity with at most 4 decimal places.")
    return number
}

internal fun auditCountable(audit: JSONObject): Boolean =
    audit.customerText("status") in setOf("COUNTING", "RECOUNT")

/**
 * Book quantities are hidden only while counting, so a blind audit shows them again once it is
 * submitted.
 */
internal fun auditBookHidden(audit: JSONObject): Boolean =
    audit.optBoolean("blindCount") && auditCountable(audit)

/**
 * when takes the first matching branch, so a countable audit never offers recount or approve,
 * whatever the permissions.
 */
internal fun stockAuditActions(audit: JSONObject, permissions: Set<String>): List<String> = when {
    auditCountable(audit) && "STOCK_AUDIT_CREATE" in permissions -> listOf("submit")
    audit.customerText("status") == "SUBMITTED" && "STOCK_AUDIT_APPROVE" in permissions -> listOf("recount", "approve")
    else -> emptyList()
}

internal fun stockAuditDecision(action: String, reason: String): JSONObject {
    if (action !in setOf("submit", "recount", "approve")) throw IllegalArgumentException("Unknown audit action.")
    if (action == "recount" && reason.trim().isBlank()) throw IllegalArgumentException("Enter a recount reason.")
    if (reason.trim().length > 500) throw IllegalArgumentException("Note must not exceed 500 characters.")
    // As with adjustment decisions, a blank note becomes an explicit JSON null rather than a
    // missing key.
    return JSONObject().put("reason", reason.trim().ifBlank { null } ?: JSONObject.NULL)
}
