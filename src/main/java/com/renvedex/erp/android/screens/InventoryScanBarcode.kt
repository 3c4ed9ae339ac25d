/*
 * Fetches the first stock-batch page, up to 100, for the scanned value and branches on the
 * distinct SKU codes in it. Any failure puts its message in error, and scanning is reset at the
 * end.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Resolves a scanned barcode to SKU codes: none searches the raw value, one searches that SKU,
// several are offered as choices.
internal suspend fun scanBarcode(
    vm: ErpViewModel,
    value: String,
    query: MutableState<String>,
    page: MutableIntState,
    refresh: MutableIntState,
    notice: MutableState<String?>,
    scanChoices: MutableState<List<String>?>,
    error: MutableState<String?>,
    scanning: MutableState<Boolean>,
) {
    try {
        val response = vm.api("/api/v1/inventory/stock-batches/page?q=${value.encode()}&page=0&size=100") as JSONObject
        // optInt defaults to 1, so a missing totalPages passes, while more than one page throws
        // IllegalStateException, whose message the catch below stores in error.
        check(response.optInt("totalPages", 1) <= 1) { "Barcode matches too many batches. Search receipts by SKU or GRN." }
        // Blank codes are dropped and repeats kept once in first-seen order, so A, blank, A, B
        // gives A, B, which become choices.
        val skuCodes = records(response).map { it.customerText("skuCode") }.filter(String::isNotBlank).distinct()
        when (skuCodes.size) {
            0 -> searchScan(query, page, refresh, value)
            1 -> {
                notice.value = "Receipt search for SKU ${skuCodes.first()} (barcode $value)"
                searchScan(query, page, refresh, skuCodes.first())
            }
            else -> scanChoices.value = skuCodes
        }
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message
    } finally {
        // Runs after success, failure and cancellation alike.
        scanning.value = false
    }
}
