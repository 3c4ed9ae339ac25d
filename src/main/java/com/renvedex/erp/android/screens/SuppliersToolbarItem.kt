/*
 * Renders the supplier toolbar: a title, a search field and an Export CSV button. Each keystroke
 * in the search field updates the query and resets the page to 0. Export copies the supplier list
 * and fetches its audit metadata in batches. It then builds CSV bytes into csvBytes and launches
 * download with a file name. This code sets exporting to true and clears it again only when the
 * export fails.
 */
package com.renvedex.erp.android.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun LazyItemScope.SuppliersToolbarItem(scope: CoroutineScope, vm: ErpViewModel, download: ManagedActivityResultLauncher<String, Uri?>, query: MutableState<String>, page: MutableIntState, exporting: MutableState<Boolean>, error: MutableState<String?>, suppliers: MutableState<List<JSONObject>>, csvBytes: MutableState<ByteArray?>, busy: MutableState<Boolean>) {
        Text("Supplier directory", style = MaterialTheme.typography.titleLarge)
        Entry("Search supplier, code, contact or GSTIN", query.value, { query.value = it; page.intValue = 0 })
        // The button is enabled only while nothing is busy or exporting and at least one supplier
        // exists; the list is copied before launch so later changes don't alter this export.
        OutlinedButton(onClick = {
                    exporting.value = true; error.value = null; val all = suppliers.value.toList()
                    scope.launch {
                        try {
                            // Keyed by supplier id; a record repeating an id replaces the earlier
                            // one.
                            val meta = LinkedHashMap<String, JSONObject>()
                            // Audit metadata is fetched in batches of 100 supplier ids
                            all.chunked(100).forEach { chunk -> records(vm.api("/api/v1/inventory/audit-metadata", "POST", JSONObject().put("targetType", "INVENTORY_SUPPLIER").put("targetIds", JSONArray(chunk.map { it.getString("id") })))).forEach { meta[it.getString("id")] = it } }
                            // The header has nine supplier fields plus four audit columns, for 13
                            // cells.
                            val rows = mutableListOf(listOf("Supplier code", "Supplier name", "Contact", "Phone", "Email", "GSTIN", "City", "State", "Payment terms days", "Created by", "Created at", "Modified by", "Last modified"))
                            // Suppliers without a metadata record get empty strings in the four
                            // audit cells, so every row keeps 13 cells.
                            all.forEach { rows.add(listOf("code", "name", "contactPerson", "phone", "email", "gstin", "city", "state", "paymentTermsDays").map { key -> customerText(it, key) } + listOf("createdBy", "createdAt", "modifiedBy", "modifiedAt").map { key -> meta[it.getString("id")]?.let { row -> customerText(row, key) } ?: "" }) }
                            // A byte-order mark comes first, rows are joined by CRLF, and each
                            // cell passes through productCsvCell before UTF-8 encoding.
                            csvBytes.value = "\uFEFF${rows.joinToString("\r\n") { values -> values.joinToString(",") { productCsvCell(it) } }}".toByteArray(Charsets.UTF_8)
                            download.launch("supplier-master.csv")
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so it propagates rather than being shown as
                            // an export error.
                            throw e
                        } catch (e: Exception) {
                            // Other failures, such as a JSONException from a missing id, show the
                            // message or a fallback text.
                            error.value = e.message ?: "Unable to export suppliers."
                            exporting.value = false
                        }
                    }
                }, enabled = !busy.value && !exporting.value && suppliers.value.isNotEmpty()) { Text("Export CSV") }
}
