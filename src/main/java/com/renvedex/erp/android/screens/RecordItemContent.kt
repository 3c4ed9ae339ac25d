/*
 * Renders one lazy-list row as a RecordCard for the record at index. Tapping the card stores that
 * record in recordState through selectRecord, which replaces any earlier selection.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
private fun LazyItemScope.RecordItemContent(
    items: List<JSONObject>,
    recordState: MutableState<JSONObject?>,
    index: Int,
) {
    val record = items[index]
    RecordCard(
        record = record,
        onClick = { selectRecord(record, recordState) },
    )
}

internal fun selectRecord(record: JSONObject, recordState: MutableState<JSONObject?>) { recordState.value = record }
