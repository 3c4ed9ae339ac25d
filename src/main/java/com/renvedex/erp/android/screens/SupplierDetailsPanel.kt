/*
 * Shows one supplier's JSON fields as labelled read-only values, putting placeholder text in place
 * of blank fields. Depending on the permission strings, it adds Edit and Deactivate buttons. The
 * buttons only write the supplier and flags into shared state holders, so the caller acts on those
 * changes. Both buttons are disabled while busy is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.designsystem.retailMuted

import org.json.JSONObject

@Composable
internal fun ColumnScope.SupplierDetailsPanel(
    supplier: JSONObject,
    permissions: Set<String>,
    selected: MutableState<JSONObject?>,
    editing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    deleting: MutableState<JSONObject?>
) {
    Text(customerText(supplier, "name"), fontWeight = FontWeight.Bold)
    Text(customerText(supplier, "code"), color = retailMuted, style = MaterialTheme.typography.bodySmall)
    CustomerValue("Contact", customerText(supplier, "contactPerson").ifBlank { "\u2014" })
    // Phone is shown first, email only when phone is blank, and "Not added" when both are blank.
    CustomerValue(
        "Phone / email",
        customerText(supplier, "phone").ifBlank { customerText(supplier, "email").ifBlank { "Not added" } }
    )
    CustomerValue("GSTIN", customerText(supplier, "gstin").ifBlank { "Unregistered" })
    // Blank address parts are dropped before joining, so only city "X" and state "Y" give "X, Y"
    // with no stray commas; all blank gives "Address not added".
    Text(
        listOf("addressLine", "city", "state", "postalCode")
            .map { customerText(supplier, it) }
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .ifBlank { "Address not added" },
        color = retailMuted,
        style = MaterialTheme.typography.bodySmall
    )
    // optInt yields 0 for a missing or non-numeric value, so absent terms show "0 days".
    CustomerValue("Payment terms", supplier.optInt("paymentTermsDays").toString() + " days")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Edit stores the supplier in selected and raises editing, while Deactivate only records
        // it in deleting, leaving confirmation and the request to whoever observes it.
        if (permissions.contains("SUPPLIER_UPDATE")) {
            OutlinedButton(
                onClick = {
                    selected.value = supplier
                    editing.value = true
                },
                enabled = !busy.value
            ) {
                Text("Edit")
            }
        }
        if (permissions.contains("SUPPLIER_DEACTIVATE")) {
            OutlinedButton(
                onClick = { deleting.value = supplier },
                enabled = !busy.value
            ) {
                Text("Deactivate")
            }
        }
    }
}
