/*
 * Composable column body for one stock audit: header, counting progress, blind-count note and
 * timestamps, then one button for each action that stockAuditActions returns for the given
 * permissions. Buttons only write the chosen action name into actionState, so whatever performs
 * the action must observe that state. While loading is true or an error is set, every button is
 * disabled, and submit also waits until every line is counted.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.retailMuted
import org.json.JSONObject

internal class StockAuditDetailPanelContent(
    private val current: JSONObject,
    private val hidden: Boolean,
    private val permissions: Set<String>,
    private val actionState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    /** Renders the selected audit summary and every permitted lifecycle action. */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(customerText(current, "auditNumber"), fontWeight = FontWeight.Bold)
        val scopeLabel = customerText(current, "scopeLabel")
        // A blank scopeLabel falls back to the humanized scopeType.
        Text(if (scopeLabel.isBlank()) human(customerText(current, "scopeType")) else scopeLabel)
        Text(human(customerText(current, "status")), style = MaterialTheme.typography.titleLarge)
        // optLong reads a missing key as 0, so an audit without counts shows "0 of 0".
        Text("${current.optLong("countedLines")} of ${current.optLong("totalLines")} batches counted")
        // The variance total is left out while hidden is true, in line with the blind-count note
        // that book quantities stay hidden until submission.
        if (!hidden) Text("${current.optLong("varianceLines")} variances")
        if (current.optBoolean("blindCount")) {
            Text(
                if (hidden) {
                    "Blind count · book quantity is hidden until submission."
                } else {
                    "Blind count"
                },
                color = retailMuted,
            )
        }
        CustomerValue("Reason / purpose", customerText(current, "reason"))
        CustomerValue("Started", formatTimestamp(customerText(current, "startedAt")))
        if (customerText(current, "submittedAt").isNotBlank()) {
            CustomerValue("Submitted", formatTimestamp(customerText(current, "submittedAt")))
        }
        if (customerText(current, "decidedAt").isNotBlank()) {
            CustomerValue("Approved", formatTimestamp(customerText(current, "decidedAt")))
        }
        var action by actionState
        var loading by loadingState
        var error by errorState
        // Readiness gates only submit: with countedLines 7 and totalLines 8, Submit is disabled
        // and the hint below appears. Every other action counts as ready, and if both counts are
        // missing they read 0 and submit is ready too.
        stockAuditActions(current, permissions).forEach { auditAction ->
            val actionReady = auditAction != "submit" ||
                current.optLong("countedLines") == current.optLong("totalLines")
            // Recount gets an outlined button that ignores readiness. Every other action gets a
            // Primary button, labelled "Submit count" for submit and "Approve & post" for anything
            // else.
            if (auditAction == "recount") {
                OutlinedButton(
                    {
                        action = auditAction
                    },
                    enabled = !loading && error == null,
                ) {
                    Text("Recount")
                }
            } else {
                Primary(
                    if (auditAction == "submit") "Submit count" else "Approve & post",
                    enabled = !loading && error == null && actionReady,
                ) {
                    action = auditAction
                }
            }
            if (!actionReady) {
                Text("Count every scoped batch before submitting.", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
