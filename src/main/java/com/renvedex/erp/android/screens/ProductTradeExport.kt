/*
 * Downloads the product sales and purchases report as bytes from the export endpoint. The query
 * string comes from the same filter, paging and size states the report uses. After the download,
 * the system save-file launcher opens with a suggested CSV file name. The bytes are held in
 * exportBytes. This function clears exporting only on failure.
 */
package com.renvedex.erp.android.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel

internal suspend fun productTradeExport(
    model: ErpViewModel,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    from: MutableState<String>,
    to: MutableState<String>,
    storeId: MutableState<String>,
    query: MutableState<String>,
    supplierId: MutableState<String>,
    category: MutableState<String>,
    brand: MutableState<String>,
    rank: MutableState<String>,
    noSales: MutableState<Boolean>,
    compare: MutableState<Boolean>,
    page: MutableIntState,
    size: MutableState<String>,
    exportBytes: MutableState<ByteArray?>,
    error: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    try {
        exportBytes.value = model.download(
            "/api/v1/read/product-sales-purchases/export" + reportQuery(from, to, storeId, query, supplierId, category, brand, rank, noSales, compare, page, size),
        )
        // The save dialog opens only after the download returned, so a failed request never opens
        // it.
        saveFile.launch("product-sales-purchases.csv")
    } catch (e: Exception) {
        // A failure stores its message in error and clears exporting, which lets the header's
        // refresh button work again. A success leaves exporting set.
        error.value = e.message
        exporting.value = false
    }
}
