/*
 * Draws paging controls under a list of rows and reloads data when the page changes. Page-number
 * buttons appear only when the selected endpoint declares a page query parameter. Cursor paging
 * appears whenever the last answer holds a non-blank nextCursor. Each button writes a new filters
 * object and calls loadData, which runs the request in the given scope and stores either the
 * answer or the error text.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class PageControls(private val filters: MutableState<JSONObject>, private val selected: MutableState<Endpoint?>, private val scope: CoroutineScope, private val message: MutableState<String?>, private val data: MutableState<Any?>, private val record: MutableState<JSONObject?>, private val vm: ErpViewModel, private val rows: List<JSONObject>, private val loading: MutableState<Boolean>) {
  @Composable
  operator fun invoke(target: LazyItemScope) {
    // Pages count from 0, so a missing page filter means the first page, shown as Page 1.
    val page = filterParams(filters).optInt("page", 0)
    val endpoint = selectedEndpoint(selected)
    if (endpoint?.query?.any { it.name == "page" } == true) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
          // A fresh copy of the filters is written so the state gets a new object and the change
          // is seen; Previous is disabled on page 0.
          ErpButton(onClick = {
            setFilterParams(filters, JSONObject(filterParams(filters).toString()).put("page", page - 1))
            loadData(scope, selected, loading, vm, message, data, record, filters)
          }, enabled = page > 0 && !isLoading(loading)) {
            Text("Previous")
          }
          Text("Page ${page + 1}", Modifier.padding(12.dp))
          val response = dataValue(data) as? JSONObject
          // The first signal present wins: hasNext, else totalPages (page=1 of 3 gives 2<3,
          // enabled), else a full page of rows, with size defaulting to 20 (20 rows enable it, 19
          // do not).
          val canNext = when {
            response?.has("hasNext") == true -> response.optBoolean("hasNext")
            response?.has("totalPages") == true -> page + 1 < response.optInt("totalPages")
            else -> rows.size >= filterParams(filters).optInt("size", 20)
          }
          ErpButton(onClick = {
            setFilterParams(filters, JSONObject(filterParams(filters).toString()).put("page", page + 1))
            loadData(scope, selected, loading, vm, message, data, record, filters)
          }, enabled = canNext && !isLoading(loading)) {
            Text("Next")
          }
        }
      }
    // The cursor check does not depend on the page query parameter, so both controls can show
    // together.
    val cursor = (dataValue(data) as? JSONObject)?.optString("nextCursor") ?: ""
    // A JSON null cursor comes back from optString as the text "null"
    if (cursor.isNotBlank() && cursor != "null") {
        // The cursor is added to a copy of the filters and any page value is kept.
        ErpButton(onClick = {
          setFilterParams(filters, JSONObject(filterParams(filters).toString()).put("cursor", cursor))
          loadData(scope, selected, loading, vm, message, data, record, filters)
        }) {
          Text("Next page")
        }
      }
  }
}

// The state behind the catalog's endpoint list: the selected GET endpoint, its query filters,
// the last answer and the loading flag.
internal fun selectedEndpoint(selected: MutableState<Endpoint?>): Endpoint? = selected.value
internal fun filterParams(filters: MutableState<JSONObject>): JSONObject = filters.value
internal fun setFilterParams(filters: MutableState<JSONObject>, value: JSONObject) { filters.value = value }
internal fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value
internal fun dataValue(data: MutableState<Any?>): Any? = data.value

/** Loads the selected endpoint with the current filters; the open record is cleared. */
internal fun loadData(scope: CoroutineScope, selected: MutableState<Endpoint?>, loading: MutableState<Boolean>, vm: ErpViewModel, message: MutableState<String?>, data: MutableState<Any?>, record: MutableState<JSONObject?>, filters: MutableState<JSONObject>) {
  val endpoint = selected.value ?: return
  scope.launch {
    // While the flag is set, Previous and Next stay disabled.
    loading.value = true; message.value = null
    // The record is cleared only on success; on failure data and record keep their old values.
    // Cancellation is rethrown rather than shown as a message.
    try { data.value = vm.api(endpoint.url(emptyMap(), filters.value)); record.value = null }
    catch (e: java.util.concurrent.CancellationException) { throw e } catch (e: Exception) { message.value = e.message }
    finally { loading.value = false }
  }
}
