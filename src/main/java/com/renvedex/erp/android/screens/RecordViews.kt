/*
 * Renders any JSON record in generic form. RecordCard shows the record's recordTitle and up to
 * four scalar fields, skipping keys in hiddenOnCard. RecordDetails goes through every key: scalars
 * become label and value rows, nested objects and object arrays become RecordCards that pass their
 * record to onSelect, and arrays without objects become one joined line.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// Keys that say nothing to a reader on a card; the details still show them.
private val hiddenOnCard = setOf("id", "publicId", "user_id", "employee_id", "requested_by", "version")

/**
 * A Kotlin null and JSONObject.NULL both show as a dash; any other value shows its toString.
 */
private fun shown(value: Any?): String = if (value == null || value == JSONObject.NULL) "—" else value.toString()

/** A catalog record as a clickable card: its title and its first few plain fields. */
@Composable
fun RecordCard(record: JSONObject, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(recordTitle(record), fontWeight = FontWeight.SemiBold)
            // Nested objects and arrays are left off the card. It shows the first four remaining
            // fields in the order keys() gives them.
            record.keys().asSequence().filter { it !in hiddenOnCard && record.opt(it) !is JSONObject && record.opt(it) !is JSONArray }.take(4).forEach {
                Text("${human(it)}: ${shown(record.opt(it))}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Every field of a record; nested records are cards that open through onSelect. */
@Composable
fun RecordDetails(data: JSONObject, onSelect: (JSONObject) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The keys are copied to a list first, so the loop does not walk the live key iterator.
        data.keys().asSequence().toList().forEach { key ->
            when (val value = data.opt(key)) {
                is JSONObject -> { Text(human(key), fontWeight = FontWeight.Bold); RecordCard(value) { onSelect(value) } }
                is JSONArray -> {
                    Text(human(key), fontWeight = FontWeight.Bold)
                    val rows = value.objects()
                    // An array without objects shows its values joined by commas, for example [1,
                    // 2] gives "1, 2"; an empty array shows a dash.
                    if (rows.isEmpty()) Text((0 until value.length()).joinToString(", ") { value.optString(it) }.ifEmpty { "—" })
                    rows.forEach { row -> RecordCard(row) { onSelect(row) } }
                }
                else -> Row(Modifier.fillMaxWidth()) {
                    // Label and value each take half of the row width.
                    Text(human(key), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(shown(value), Modifier.weight(1f))
                }
            }
        }
    }
}
