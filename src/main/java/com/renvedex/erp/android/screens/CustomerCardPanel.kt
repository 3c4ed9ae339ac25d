/*
 * Renders one customer as a card of summary text lines and permission-gated buttons, and turns
 * button presses into shared Compose state. CustomerCardRow reads every value from the customer
 * JSONObject, and each button first passes the customer to onSelect and then its action string to
 * onAction. CustomerPanelContent wires those two callbacks to the selected and action MutableState
 * holders, converting the string into a CustomerAction. Every button is disabled while busy is
 * true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.retailMuted
import com.renvedex.erp.designsystem.retailOrange
import org.json.JSONObject

@Composable
internal fun CustomerCardRow(
    customer: JSONObject,
    permissions: Set<String>,
    busy: Boolean,
    onSelect: (JSONObject) -> Unit,
    onAction: (String) -> Unit,
) {
    Panel {
        Text(customer.customerText("fullName"), fontWeight = FontWeight.Bold)
        // Blank fields get placeholder text, so each line keeps the same shape whatever the
        // customer is missing.
        Text("${customer.customerText("customerCode")} · ${customer.customerText("phone").ifBlank { "No phone" }}")
        Text(customer.customerText("email").ifBlank { "No email" }, color = retailMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            "${customer.customerText("businessName").ifBlank { "Personal" }} · ${customer.customerText("gstin").ifBlank { "No GSTIN" }}",
            style = MaterialTheme.typography.bodySmall,
        )
        // optBoolean yields false for an absent key, so a customer without "active" reads
        // INACTIVE. Only creditMode "RUNNING" gets the "Running credit " prefix, and any other
        // mode shows "Credit ". For example, active, creditEnabled and RUNNING give "ACTIVE ·
        // Running credit " followed by money(creditLimit).
        Text(
            "${if (customer.optBoolean("active")) "ACTIVE" else "INACTIVE"} · ${
                if (customer.optBoolean("creditEnabled")) {
                    "${if (customer.customerText("creditMode") == "RUNNING") "Running credit " else "Credit "}${money(customer.opt("creditLimit"))}"
                } else {
                    "No credit"
                }
            }",
            style = MaterialTheme.typography.labelMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // onSelect runs before onAction, so the selected customer is already set when the
            // action is handled.
            if ("CUSTOMER_CARD_SEND" in permissions) {
                OutlinedButton(
                    onClick = {
                        onSelect(customer)
                        onAction("send")
                    },
                    enabled = !busy,
                ) { Text("Send") }
            }
            // Account has no permission check, so this row always has at least one button.
            OutlinedButton(
                onClick = {
                    onSelect(customer)
                    onAction("account")
                },
                enabled = !busy,
            ) { Text("Account") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if ("CUSTOMER_UPDATE" in permissions) {
                TextButton(
                    onClick = {
                        onSelect(customer)
                        onAction("edit")
                    },
                    enabled = !busy,
                ) { Text("Edit") }
            }
            if ("CUSTOMER_STATUS_MANAGE" in permissions) {
                TextButton(
                    onClick = {
                        onSelect(customer)
                        onAction("status")
                    },
                    enabled = !busy,
                ) {
                    // For an active customer the label reads "Deactivate" in the error colour, and
                    // for an inactive one it reads "Activate" in orange.
                    Text(
                        if (customer.optBoolean("active")) "Deactivate" else "Activate",
                        color = if (customer.optBoolean("active")) MaterialTheme.colorScheme.error else retailOrange,
                    )
                }
            }
        }
    }
}

/** The dialog a customer row asks for; the row's action strings, upper-cased. */
internal enum class CustomerAction { SEND, ACCOUNT, EDIT, STATUS }

/**
 * uppercase maps "send" to SEND, "status" to STATUS and so on. valueOf throws for any string
 * without a matching constant, so a new row action needs a new enum entry.
 */
@Composable
internal fun CustomerPanelContent(
    customer: JSONObject,
    permissions: Set<String>,
    selected: MutableState<JSONObject?>,
    action: MutableState<CustomerAction?>,
    busy: MutableState<Boolean>,
) = CustomerCardRow(customer, permissions, busy.value, { selected.value = it }) { action.value = CustomerAction.valueOf(it.uppercase()) }
