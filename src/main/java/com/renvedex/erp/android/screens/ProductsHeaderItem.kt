/*
 * Draws the catalogue header of the products list and runs the CSV export of the loaded products.
 * Typing in the search field stores the query and sends paging back to page 0. The field's
 * trailing icon receives the scanning, error, query, page and refresh states. The export button
 * calls exportCsv, which sets the exporting flag, fetches audit metadata for the loaded products
 * through the view model, and builds the CSV text. It then stores the CSV bytes in shared state
 * and starts the download launcher.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager

import com.renvedex.erp.android.ErpViewModel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal class ProductsHeaderItem(
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val download: ManagedActivityResultLauncher<String, Uri?>,
    private val queryState: MutableState<String>,
    private val pageState: MutableIntState,
    private val focus: FocusManager,
    private val context: Context,
    private val scanningState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val refreshState: MutableIntState,
    private val exportingState: MutableState<Boolean>,
    private val productsState: MutableState<List<JSONObject>>,
    private val csvBytesState: MutableState<ByteArray?>,
    private val busyState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text("Catalogue", style = MaterialTheme.typography.titleLarge)
        // Every edit resets the page to 0, so a new search never starts on a page number left over
        // from the previous query.
        OutlinedTextField(
            queryOf(queryState),
            { setQuery(queryState, it); setPage(pageState, 0) },
            Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Catalog search") },
            trailingIcon = {
                ProductsSearchTrailingIcon(focus, context, scanningState, errorState, queryState, pageState, refreshState)
            },
        )
        // The button stays disabled while a load or an export runs, and while there are no
        // products, which stops a second export from starting during the first.
        OutlinedButton(
            { exportCsv(scope, exportingState, errorState, productsState, vm, download, csvBytesState) },
            enabled = !isBusy(busyState) && !isExporting(exportingState) && productsOf(productsState).isNotEmpty(),
        ) { Text("Export CSV") }
    }
}

private fun exportCsv(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    error: MutableState<String?>,
    products: MutableState<List<JSONObject>>,
    vm: ErpViewModel,
    download: ManagedActivityResultLauncher<String, Uri?>,
    csvBytes: MutableState<ByteArray?>,
) {
    // The flag is set and the old error cleared before the coroutine starts, so the button
    // disables on the same click.
    setFlag(exporting, true)
    setError(error, null)
    // The export works on a copy of the product list taken now, so later changes to the state do
    // not alter this run.
    val sourceProducts = productsOf(products).toList()
    scope.launch {
        try {
            val metadata = JSONObject()
                .put("targetType", "INVENTORY_PRODUCT")
                .put("targetIds", JSONArray(sourceProducts.map { it.getString("id") }))
            // Audit records are indexed by id for lookup. If an id repeats, the last record wins.
            // A product with no record gets empty audit cells.
            val metadataById = records(vm.api("/api/v1/inventory/audit-metadata", "POST", metadata))
                .associateBy { it.getString("id") }
            // The header has nine columns, and each product row below must keep the same count and
            // order.
            val rows = mutableListOf(listOf(
                "Product code", "Product name", "Category", "Brand", "SKUs",
                "Created by", "Created at", "Modified by", "Last modified",
            ))
            sourceProducts.forEach { product ->
                val audit = metadataById[product.getString("id")]
                // A product without a skus array gives an empty cell. Two SKUs give, for example,
                // "A1 - Red | A2 - Base SKU".
                val skuValues = product.optJSONArray("skus")?.objects().orEmpty()
                    .map { sku ->
                        val code = sku.customerText("skuCode")
                        val variant = sku.customerText("variantName").ifBlank { "Base SKU" }
                        "$code - $variant"
                    }
                    .joinToString(" | ")
                rows += listOf(
                    product.customerText("productCode"),
                    product.customerText("productName"),
                    product.optJSONObject("category")?.customerText("name").orEmpty(),
                    product.optJSONObject("brand")?.customerText("name").orEmpty(),
                    skuValues,
                    audit?.customerText("createdBy").orEmpty(),
                    audit?.customerText("createdAt").orEmpty(),
                    audit?.customerText("modifiedBy").orEmpty(),
                    audit?.customerText("modifiedAt").orEmpty(),
                )
            }
            // Prefixed with a UTF-8 byte order mark.
            val csv = "\uFEFF" + rows.joinToString("\r\n") { line -> line.joinToString(",") { productCsvCell(it) } }
            // Rows were joined with CRLF and cells passed through productCsvCell. The bytes are
            // stored before the launcher starts with the suggested file name.
            setCsvBytes(csvBytes, csv.toByteArray(Charsets.UTF_8))
            download.launch("product-master.csv")
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that it stops the coroutine instead of showing up as an
            // error message.
            throw exception
        } catch (failure: Exception) {
            // Any other failure shows its message. A failure without a message leaves the error
            // state null.
            setError(error, failure.message)
        } finally {
            // The flag clears on success, failure and cancellation alike, which re-enables the
            // button.
            setFlag(exporting, false)
        }
    }
}
