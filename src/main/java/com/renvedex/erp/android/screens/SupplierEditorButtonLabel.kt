/*
 * Labels the supplier editor's button "Create supplier" when supplier is null and "Save changes"
 * otherwise.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun RowScope.SupplierEditorButtonLabel(supplier: JSONObject?) {
    Text(if (supplier == null) "Create supplier" else "Save changes")
}
