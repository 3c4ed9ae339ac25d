/*
 * Requests a fresh quote for the cart's selected batches with the chosen customer and points. It
 * stores the quote or the error.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadQuote(
  cart: JSONArray,
  selectedCustomerId: String,
  quote: MutableState<JSONObject?>,
  points: MutableState<String>,
  vm: ErpViewModel,
  error: MutableState<String?>,
) {
  // The old quote is cleared first, so an empty cart or a failed request leaves no quote.
  setQuote(quote, null)
  if (cart.length() <= 0) return

  try {
    // Debounce cart edits before requesting a new quote.
    delay(350)
    val newQuote =
      quoteSelectedBatches(
        cart,
        selectedCustomerId,
        pointsValue(points),
      ) { path, body -> vm.api(path, "POST", body) ?: JSONObject.NULL }

    setQuote(quote, newQuote)
    setError(error, null)
  } catch (cancelled: CancellationException) {
    // Rethrown so that a newer cart edit cancelling this call sets no error.
    throw cancelled
  } catch (err: Exception) {
    setError(error, err.message)
  }
}
