/*
 * Shows a chosen customer's name in bold, then one line built from its code and phone.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Suppress("FunctionName")
internal class CustomerMatchDetails(
    private val customer: JSONObject,
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        Text(customerText(customer, "name"), fontWeight = FontWeight.Bold)
        // Blank parts are dropped before joining, so a code of A7 with a blank phone shows just A7
        // with no dangling separator.
        Text(listOf(customerText(customer, "code"), customerText(customer, "phone")).filter { it.isNotBlank() }.joinToString(" · "))
    }
}
