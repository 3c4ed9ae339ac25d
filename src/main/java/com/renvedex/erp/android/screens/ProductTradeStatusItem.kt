/*
 * Shows the product trade report's status area under the actions: a header line for the loaded
 * report, any error, an optional notice, and a progress bar. It reads only the caller's state
 * holders and changes none of them.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renvedex.erp.designsystem.ErrorNotice
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ProductTradeStatusItem(
    report: MutableState<JSONObject?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
) {
    // The store, date range and timezone header appears only after a report object has been
    // loaded.
    report.value?.let {
        Text("${customerText(it, "storeName")} · ${customerText(it, "from")} to ${customerText(it, "to")} · ${customerText(it, "timezone")}",
            style = MaterialTheme.typography.bodySmall)
    }
    ErrorNotice(error.value)
    notice.value?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall)
    }
    // One progress bar covers both the report load and a CSV export, shown while either flag is
    // true.
    if (busy.value || exporting.value) LinearProgressIndicator(Modifier.fillMaxWidth())
}
