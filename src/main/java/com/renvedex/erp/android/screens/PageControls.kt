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

import org.json.JSONObject

/**
 * Draws the paging controls for the current result and reloads data after changing the page or
 * cursor filter.
 */
internal class PageControls(private val filters: MutableState<JSONObject>, private val selected: MutableState<Endpoint?>, private val scope: CoroutineScope, private val message: MutableState<String?>, private val data: MutableState<Any?>, private val record: MutableState<JSONObject?>, private val vm: ErpViewModel, private val rows: List<JSONObject>, private val loading: MutableState<Boolean>) {
  @Composable
  operator fun invoke(target: LazyItemScope) {
    // The page index is zero-based: 0 is the first page, and it is shown to the user as "Page 1".
    val page = filterParams(filters).optInt("page", 0)
    val e = selectedEndpoint(selected)
    // Page buttons appear only when the selected endpoint declares a "page" query parameter.
    if (e?.query?.any { it.name == "page" } == true) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
          // The filters are copied before "page" is changed, so a new object is stored in the
          // state rather than the old one being edited in place.
          ErpButton(onClick = {
            setFilterParams(filters, JSONObject(filterParams(filters).toString()).put("page", page - 1))
            loadData(scope, selected, loading, vm, message, data, record, filters)
          }, enabled = page > 0 && !isLoading(loading)) {
            Text("Previous")
          }
          Text("Page ${page + 1}", Modifier.padding(12.dp))
          val o = dataValue(data)
          val obj = o as? JSONObject
          // A response "hasNext" flag wins over "totalPages". Failing both, a full page suggests
          // there is more. For example, 20 rows with the default size of 20 enables Next.
          val canNext = when {
            obj?.has("hasNext") == true -> obj.optBoolean("hasNext")
            obj?.has("totalPages") == true -> page + 1 < obj.optInt("totalPages")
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
    // A cursor in the response adds its own button, whether or not page buttons are shown.
    val cursor = (dataValue(data) as? JSONObject)?.optString("nextCursor") ?: ""
    // A JSON null cursor comes back from optString as the text "null"
    if (cursor.isNotBlank() && cursor != "null") {
        ErpButton(onClick = {
          setFilterParams(filters, JSONObject(filterParams(filters).toString()).put("cursor", cursor))
          loadData(scope, selected, loading, vm, message, data, record, filters)
        }) {
          Text("Next page")
        }
      }
  }
}
