/*
 * Fetches one page of the touch-POS catalogue for the current page, search and category. It stores
 * the records, the page count and any error, with the loading flag raised throughout.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun loadProductCatalogue(
  hasShift: Boolean,
  vm: ErpViewModel,
  loading: MutableState<Boolean>,
  page: MutableState<Int>,
  search: MutableState<String>,
  category: MutableState<String>,
  products: MutableState<List<JSONObject>>,
  totalPages: MutableState<Int>,
  error: MutableState<String?>,
) {
  // Without a shift the call does nothing, and loading is never set.
  if (!hasShift) return
  setLoading(loading, true)
  try {
    // Debounce rapid search / paging changes before hitting the API.
    delay(250)

    // A blank category adds no categoryId parameter; otherwise the encoded category is appended
    // after the encoded search text.
    val path =
      (
        "/api/v1/touch-pos/catalogue?size=24&page=${pageValue(page)}&q=${encode(searchValue(search))}" +
          if (categoryValue(category).isBlank()) "" else "&categoryId=${encode(categoryValue(category))}"
      )
    val catalogue = vm.api(path) as JSONObject

    setProducts(products, records(catalogue))
    // A response without totalPages counts as one page.
    setTotalPages(totalPages, catalogue.optInt("totalPages", 1))
    setError(error, null)
  } catch (cancelled: CancellationException) {
    // Cancellation is rethrown, so a superseded load records no error; finally still clears
    // loading.
    throw cancelled
  } catch (err: Exception) {
    setError(error, err.message)
  } finally {
    setLoading(loading, false)
  }
}
