/*
 * Matches a scanned code to a line of this receipt by asking the server which of the supplier's
 * SKUs match the code. lookup stores the matching SKU ids, selects the single receipt line whose
 * fields.sku is among them, reports no match or a failed request through lineScanError, and always
 * clears lineLookup when it finishes.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ScanLineLookup(
  private val vm: ErpViewModel,
  private val supplier: String,
  private val code: String,
  private val lines: List<JSONObject>,
  private val scannedLineSkus: MutableState<Set<String>?>,
  private val lineIndex: MutableIntState,
  private val lineScanError: MutableState<String?>,
  private val lineLookup: MutableState<Boolean>,
) {

    suspend fun lookup() {
        try {
          val response = vm.api(
            "/api/v1/inventory/goods-receipt-options/skus?supplierId=${encode(supplier)}&q=${encode(code)}&size=200",
          )
          val matchingSkuIds = records(response).mapNotNull { it.optJSONObject("sku")?.let { sku -> customerText(sku, "id") } }.toSet()
          scannedLineSkus.value = matchingSkuIds
          val matchingIndices = lines.indices.filter { idx ->
            lines[idx].optJSONObject("fields")?.let { fields -> customerText(fields, "sku") } in (scannedLineSkus.value ?: emptySet())
          }
          // With two or more matches, lineIndex is left unchanged and no error is set.
          if (matchingIndices.size == 1) lineIndex.intValue = matchingIndices.first()
          if (matchingIndices.isEmpty()) lineScanError.value =
            "No matching line in this receipt. Use Product / SKU to select a product for a new line."
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          lineScanError.value = "Barcode search failed: ${error.message}"
        } finally {
          lineLookup.value = false
        }
    }
}
