/*
 * Decides from permission codes whether an employee profile may be chosen, and finds the employee
 * row tied to a user id.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

internal fun canSelectEmployeeProfile(permissions: Set<String>): Boolean =
    permissions.any {
        it in setOf(
            "EMPLOYEE_MANAGE",
            "SALARY_VIEW",
            "ADVANCE_APPROVE",
            "ADVANCE_PAY",
            "PAYROLL_PREPARE",
            "PAYROLL_APPROVE",
            "PAYROLL_PAY",
            "ATTENDANCE_VIEW_TEAM",
            "ATTENDANCE_APPROVE",
            "LEAVE_APPROVE",
            "OVERTIME_APPROVE",
        )
    }

/**
 * A blank userId matches nothing, so the result is null rather than a row whose user_id is empty.
 */
internal fun findOwnEmployee(rows: List<JSONObject>, userId: String): JSONObject? =
    rows.find { userId.isNotBlank() && it.optString("user_id") == userId }
