/*
 * Shows actions for a pending attendance row, writing the chosen operation name and row into
 * shared state instead of acting directly. The fixed-text label composables below also serve the
 * correction and overtime buttons.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

import com.renvedex.erp.android.ErpViewModel

import kotlin.Pair

import org.json.JSONObject

@Composable
internal fun AttendanceRowActions(
    row: JSONObject,
    canRequest: Boolean,
    own: Boolean,
    vm: ErpViewModel,
    permissions: Set<String>,
    operation: MutableState<Pair<String, JSONObject>?>,
) {
    // Rows with any other status show nothing.
    if (row.optString("status") != "PENDING") return
    // Requesters see only Cancel; returning here skips the approval branch.
    if (canRequest) {
        TextButton(onClick = { operation.value = "CANCEL" to row }) { cancelLabel() }
        return
    }
    // Overtime rows need the overtime permission; any other kind, even a missing one, needs the
    // attendance one.
    val approve = if (row.optString("kind") == "OT") "OVERTIME_APPROVE" else "ATTENDANCE_APPROVE"
    // Only someone other than the requester, holding the matching permission, may decide.
    if (!own && row.customerText("requested_by") != vm.identity?.userId && approve in permissions) {
        Column {
            TextButton(onClick = { operation.value = "APPROVE" to row }) { approveLabel() }
            TextButton(onClick = { operation.value = "REJECT" to row }) { rejectLabel() }
        }
    }
}

@Composable internal fun cancelLabel() = Text("Cancel")
@Composable internal fun approveLabel() = Text("Approve")
@Composable internal fun rejectLabel() = Text("Reject")
@Composable internal fun correctionLabel() = Text("Request correction")
@Composable internal fun overtimeLabel() = Text("Request OT")
