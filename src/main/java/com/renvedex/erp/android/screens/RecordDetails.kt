package com.renvedex.erp.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.Panel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows every field of a record as "Label  value" rows; nested objects are indented and each
 * object in a list is a card that passes itself to onSelect when tapped. Blank and null values
 * show as a dash.
 */
@Composable
fun RecordDetails(data: JSONObject, onSelect: (JSONObject) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        data.keys().asSequence().toList().forEach { key ->
            when (val value = data.opt(key)) {
                is JSONObject -> {
                    Text(human(key), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    Column(Modifier.padding(start = 12.dp)) { RecordDetails(value, onSelect) }
                }
                is JSONArray -> {
                    Text(human(key), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    val rows = value.objects()
                    if (rows.isEmpty()) Text((0 until value.length()).joinToString { value.opt(it).toString() }.ifBlank { "\u2014" })
                    rows.forEach { row -> Panel(Modifier.clickable { onSelect(row) }) { RecordDetails(row, onSelect) } }
                }
                else -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(human(key), Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                    Text(value?.takeUnless { it == JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() } ?: "\u2014", Modifier.weight(1f))
                }
            }
        }
    }
}
