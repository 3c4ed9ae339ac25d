/*
 * Sends a return request for one POS invoice and builds its body. ConfirmReturnContent renders a
 * button that, when clicked, posts the body built by payload from the shared form states to the
 * invoice's returns endpoint. It then stores the response in result and clears preview and sale.
 * The busy and error states carry progress and failure back to the screen. createReturn reaches
 * the same endpoint from an invoice number by first resolving that number to an id.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class ConfirmReturnContent(
  private val scope: CoroutineScope,
  private val model: ErpViewModel,
  private val invoiceJson: JSONObject,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val requestId: MutableState<String>,
  private val type: MutableState<String>,
  private val reason: MutableState<String>,
  private val mode: MutableState<String>,
  private val reference: MutableState<String>,
  private val quantities: MutableState<JSONObject>,
  private val result: MutableState<JSONObject?>,
  private val preview: MutableState<JSONObject?>,
  private val sale: MutableState<JSONObject?>,
) {
  @Composable
  operator fun invoke() {
    ErpButton(
      {
        // The request runs in the given scope, so the click handler returns at once. busy disables
        // the button until the finally block resets it.
        scope.launch {
          busy.value = true
          error.value = null
          try {
            // A missing invoiceId throws JSONException, which the catch below turns into the shown
            // error message.
            val id = invoiceJson.getString("invoiceId")
            val path = "/api/v1/pos/invoices/" + encode(id) + "/returns"
            // The cast throws if the response is not a JSON object, and that failure lands in the
            // same catch.
            val response = model.api(
              path,
              "POST",
              payload(
                requestId,
                type,
                reason,
                mode,
                reference,
                quantities
              )
            ) as JSONObject
            result.value = response
            preview.value = null
            sale.value = null
          } catch (e: Exception) {
            error.value = e.message
          } finally {
            busy.value = false
          }
        }
        // Ends the click lambda in Unit instead of the Job that launch returns.
        Unit
      },
      enabled = !busy.value,
    ) {
      Text(if (busy.value) "Confirming\u2026" else "Confirm return")
    }
  }
}

/**
 * Creates the return of the sale with this invoice number at the invoice's returns endpoint.
 */
suspend fun ErpViewModel.createReturn(invoiceNumber: String, payload: JSONObject): JSONObject {
  // Resolving the number to an id costs one extra request before the POST.
  val invoiceId = returnInvoiceId(invoiceNumber) { api(it) }
  return api("/api/v1/pos/invoices/" + encode(invoiceId) + "/returns", "POST", payload) as JSONObject
}

/**
 * The return request body; only lines with a positive entered quantity are sent.
 */
internal fun payload(
  requestId: MutableState<String>,
  type: MutableState<String>,
  reason: MutableState<String>,
  mode: MutableState<String>,
  reference: MutableState<String>,
  quantities: MutableState<JSONObject>,
): JSONObject = JSONObject()
  .put("requestId", requestId.value).put("type", type.value).put("reason", reason.value).put("refundMode", mode.value).put("refundReference", reference.value)
  .put("lines", JSONArray().apply { quantities.value.keys().asSequence().forEach { key -> quantities.value.optString(key).toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.let { put(JSONObject().put("invoiceLineId", key).put("quantity", it)) } } })
