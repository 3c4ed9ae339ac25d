/*
 * Draws the rows and summary panels of the product list, plus one-line getters and setters over
 * the list's remembered states. productRow and ProductsPanelContent both render through
 * ProductRowContent: thumbnail, name, a code line, one line per SKU, and Edit and Delete buttons
 * gated by permission strings. ProductsPanelContent turns Edit into setting selected and editing,
 * and turns Delete into a PendingDelete. ProductsSearchTrailingIcon puts a scan button beside the
 * search and sends the list back to page 0 whenever the scan leaves a cursor value.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

// Rows and state accessors of the products list (ProductsScreen and its item fragments).

@Composable
internal fun navigationIcon() = Text("Back")

@Composable
internal fun refreshIcon() = Text("Refresh")

@Composable
internal fun emptyState(text: String) = Text(text)

/**
 * Two panels of equal weight side by side; both read the same summary state.
 */
@Composable
internal fun summaryRow(summary: MutableState<JSONObject?>) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Panel(Modifier.weight(1f)) { ProductsTotalContent(summary) }
        Panel(Modifier.weight(1f)) { ProductsSkuContent(summary) }
    }
}

/** A product waiting for the delete confirmation. */
internal class PendingDelete(val product: JSONObject)

@Composable
internal fun productRow(
    vm: ErpViewModel,
    product: JSONObject,
    permissions: Set<String>,
    onEdit: (JSONObject) -> Unit,
    onDelete: (JSONObject) -> Unit,
) {
    /**
     * Wraps the shared row content in its own Panel for callers that supply their own edit and
     * delete callbacks.
     */
    Panel { ProductRowContent(vm, product, permissions, onEdit, onDelete) }
}

@Composable
internal fun ColumnScope.ProductsPanelContent(
    product: JSONObject,
    vm: ErpViewModel,
    permissions: Set<String>,
    selected: MutableState<JSONObject?>,
    editing: MutableState<Any?>,
    deleting: MutableState<PendingDelete?>,
) = ProductRowContent(vm, product, permissions, { selected.value = it; editing.value = true }, { deleting.value = PendingDelete(it) })

@Composable
private fun ColumnScope.ProductRowContent(
    vm: ErpViewModel,
    product: JSONObject,
    permissions: Set<String>,
    onEdit: (JSONObject) -> Unit,
    onDelete: (JSONObject) -> Unit,
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // getString throws when a product has no "id", so every listed product must carry one.
        ProductThumbnail(vm, product.getString("id"), Modifier.size(56.dp))
        Column(Modifier.weight(1f)) {
            Text(product.customerText("productName"), fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining, so missing fields leave no stray separators.
            // For example, code "P1" with no category and brand "Acme" shows "P1 · Acme".
            Text(
                listOf(
                    product.customerText("productCode"),
                    product.optJSONObject("category")?.customerText("name").orEmpty(),
                    product.optJSONObject("brand")?.customerText("name").orEmpty(),
                ).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // A product with no skus array shows no SKU lines.
    product.optJSONArray("skus")?.objects().orEmpty().forEach { sku ->
        Text(
            "${sku.customerText("skuCode")} - ${sku.customerText("variantName").ifBlank { "Base SKU" }} · MRP ${money(sku.opt("mrp"))}" +
                if (sku.optBoolean("active", true)) "" else " · Inactive",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row {
        // The buttons are gated by permission strings; without a permission its button is not
        // drawn at all.
        if ("PRODUCT_UPDATE" in permissions) TextButton({ onEdit(product) }) { Text("Edit") }
        if ("PRODUCT_DEACTIVATE" in permissions) TextButton({ onDelete(product) }) { Text("Delete") }
    }
}

/** Scans a barcode into the catalogue search; a read starts again from the first page. */
@Composable
internal fun ProductsSearchTrailingIcon(
    focus: FocusManager,
    context: Context,
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    page: MutableIntState,
    refresh: MutableIntState,
) {
    // A scan handoff value local to this icon; it only exists to signal the page reset below.
    val cursor = remember { mutableStateOf<String?>(null) }
    BarcodesScreenScanButton(focus, context, scanning, error, query, cursor, refresh)
    // A non-null cursor resets the list to page 0 and is cleared again, so the next value reruns
    // the effect. The null write reruns it too, but then it does nothing.
    LaunchedEffect(cursor.value) { if (cursor.value != null) { page.intValue = 0; cursor.value = null } }
}

/**
 * Thin accessors: each reads or writes exactly one state value and does nothing else.
 */
internal fun queryOf(state: MutableState<String>) = state.value
internal fun setQuery(state: MutableState<String>, value: String) { state.value = value }
internal fun setPage(state: MutableIntState, value: Int) { state.intValue = value }
internal fun productsOf(state: MutableState<List<JSONObject>>) = state.value
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setCsvBytes(state: MutableState<ByteArray?>, value: ByteArray?) { state.value = value }
internal fun isBusy(state: MutableState<Boolean>) = state.value
internal fun isExporting(state: MutableState<Boolean>) = state.value
internal fun errorOf(state: MutableState<String?>) = state.value
internal fun noticeOf(state: MutableState<String?>) = state.value
internal fun productsScreenSummary(state: MutableState<JSONObject?>) = state.value
internal fun productsScreenBusy(state: MutableState<Boolean>) = state.value
internal fun productsScreenSelected(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
internal fun productsScreenEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Getter and setter of the confirmation's busy flag share a name and differ only by the value
 * parameter.
 */
internal fun productConfirmBusy(state: MutableState<Boolean>) = state.value
internal fun productConfirmBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun productConfirmReason(state: MutableState<String>) = state.value
internal fun productConfirmError(state: MutableState<String?>, value: String?) { state.value = value }
