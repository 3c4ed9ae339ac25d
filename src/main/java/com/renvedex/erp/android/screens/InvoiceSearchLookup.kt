/*
 * Loads the invoice named in invoice for a return and resets the return form around it.
 * InvoiceSearchLookup is a suspend function of a scope. Each call clears sale, quantities,
 * preview, result and error before the lookup. It then sets sale and a fresh requestId only when
 * the lookup succeeds.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class InvoiceSearchLookup(
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val sale: MutableState<JSONObject?>,
  private val quantities: MutableState<JSONObject>,
  private val preview: MutableState<JSONObject?>,
  private val result: MutableState<JSONObject?>,
  private val invoice: MutableState<String>,
  private val model: ErpViewModel,
  private val requestId: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    this.busy.value = true
    this.error.value = null
    this.sale.value = null
    this.quantities.value = JSONObject()
    this.preview.value = null
    this.result.value = null
    try {
      // On failure sale stays null from the reset above, and requestId keeps its old value.
      this.sale.value = lookupReturnInvoice(
        this.invoice.value
      ) { path ->
        this.model.api(path)
      }
      // Each loaded invoice starts a new return request.
      this.requestId.value = UUID.randomUUID().toString()
    } catch (e: CancellationException) {
      // Rethrown so that cancelling the lookup propagates instead of showing as an error.
      throw e
    } catch (e: Exception) {
      this.error.value = e.message
    } finally {
      this.busy.value = false
    }
  }

}
