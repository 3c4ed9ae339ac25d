/*
 * Shows a dialog of point-of-sale tools, grouped under fixed headings, and hands the tapped
 * endpoint to the caller. The fixed table below is filtered against the endpoints passed in, so
 * groups with no matching endpoint never appear. The dialog has two levels, a group list and a
 * tool list, tracked by one remembered group name where null means the top level.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.ErpButton
import org.json.JSONObject

// Group name -> (endpoint id -> button label)
private val posToolGroups = linkedMapOf("Held bills" to linkedMapOf("TouchPosController.drafts.GET" to "View held bills", "TouchPosController.resumeDraft.POST" to "Resume a held bill", "TouchPosController.voidDraft.POST" to "Discard a held bill"), "Find receipt" to linkedMapOf("TouchPosController.lookupReceipt.GET" to "Find receipt"), "Cash in / out" to linkedMapOf("CashierSessionController.movement.POST" to "Record cash in / out", "CashierSessionController.movements.GET" to "View cash entries"), "Shift report" to linkedMapOf("CashierSessionController.zReport.GET" to "View shift report"), "Supervisor tools" to linkedMapOf("CashierSessionController.openSessions.GET" to "View open shifts", "CashierSessionController.forceClose.POST" to "Force-close a shift"))

/**
 * Each matched endpoint is rebuilt from a copy of its source JSON with "label" set to the table's
 * text. A group holding one tool selects it at once instead of opening. "Cash in / out" and "Shift
 * report" need an active session. During a pending checkout, a group stays enabled only if it has
 * several tools or its single tool is a GET, and inside a group only GET tools stay enabled. For
 * example, with a checkout pending, "Find receipt" (one GET) stays tappable. "Cash in / out" also
 * opens, but its POST entry is disabled.
 */
@Composable
fun PosToolsDialog(endpoints: List<Endpoint>, activeSession: Boolean, pendingCheckout: Boolean, close: () -> Unit, select: (Endpoint) -> Unit) { val group = remember { mutableStateOf<String?>(null) }; val grouped = posToolGroups.mapValues { g -> g.value.mapNotNull { (id, label) -> endpoints.firstOrNull { it.id == id }?.let { e -> Endpoint(JSONObject(e.source.toString()).put("label", label)) } } }.filterValues { it.isNotEmpty() }; AlertDialog(onDismissRequest = close, confirmButton = { ErpButton(close, Modifier.fillMaxWidth()) { Text("Close") } }, dismissButton = { if (group.value != null) { TextButton(onClick = { group.value = null }) { Text("Back") } } }, title = { Text(group.value ?: "POS options") }, text = { LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) { if (group.value == null) { if (grouped.isEmpty()) item { Text("No POS tools available.") }; items(grouped.keys.toList()) { name -> ErpButton({ val tools = grouped.getValue(name); if (tools.size == 1) select(tools.single()) else group.value = name }, Modifier.fillMaxWidth(), (activeSession || name !in listOf("Cash in / out", "Shift report")) && (!pendingCheckout || grouped.getValue(name).size > 1 || grouped.getValue(name).single().verb == "GET")) { Text(name) } }; if (!activeSession && grouped.keys.any { it in listOf("Cash in / out", "Shift report") }) item { Text("Open a shift to use cash and shift report tools.") } } else { items(grouped[group.value] ?: emptyList()) { e -> ErpButton({ select(e) }, Modifier.fillMaxWidth(), !pendingCheckout || e.verb == "GET") { Text(e.label) } }; if (pendingCheckout) item { Text("Finish the current checkout to use the other actions.") } } } }) }
