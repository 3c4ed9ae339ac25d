/*
 * Wraps the picker column in a rounded Material surface sized like a dialog panel. It forwards
 * every parameter unchanged, so the column reads and writes the caller's own state holders.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ReferencePickerSurface(
    title: String,
    plainRows: Boolean,
    searchBeforeLoad: Boolean,
    rowContent: @Composable (JSONObject) -> Unit,
    choose: (JSONObject) -> Unit,
    close: () -> Unit,
    search: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    retry: MutableIntState,
    rows: MutableState<List<JSONObject>>,
) {
    // widthIn runs first and caps the available width at 560dp, then fillMaxWidth takes 92% of the
    // capped width. On an 800dp window this gives 0.92 × 560 = 515.2dp, and on a 400dp window it
    // gives 368dp. The height is always 85% of the available height.
    Surface(
        modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(0.92f).fillMaxHeight(0.85f),
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        ReferencePickerColumnContent(
            title = title,
            plainRows = plainRows,
            searchBeforeLoad = searchBeforeLoad,
            rowContent = rowContent,
            choose = choose,
            close = close,
            search = search,
            busy = busy,
            error = error,
            retry = retry,
            rows = rows,
        )
    }
}
