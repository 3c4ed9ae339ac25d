/*
 * Draws a row of three equal-width summary panels from the shared user list. Total users and
 * Active are computed on each recomposition from users. Both show a dash until loaded is true.
 * Pending always shows a dash.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvedex.erp.designsystem.Panel

import org.json.JSONObject

@Composable
fun LazyItemScope.TeamRow(
    loaded: MutableState<Boolean>,
    users: MutableState<List<JSONObject>>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Panel(Modifier.weight(1f)) {
        Text("Total users", style = MaterialTheme.typography.labelMedium)
        Text(
            if (loaded.value) users.value.size.toString() else "—",
            style = MaterialTheme.typography.titleLarge
        )
    }
    Panel(Modifier.weight(1f)) {
        Text("Active", style = MaterialTheme.typography.labelMedium)
        Text(
            if (loaded.value) users.value.count { it.optString(
                "status"
            ) == "ACTIVE" }.toString() else "—",
            style = MaterialTheme.typography.titleLarge
        )
    }
    // Static panel: its content does not depend on the loaded user list
    Panel(Modifier.weight(1f)) {
        Text("Pending", style = MaterialTheme.typography.labelMedium)
        Text(
            "—",
            style = MaterialTheme.typography.titleLarge
        )
    }
}
}
