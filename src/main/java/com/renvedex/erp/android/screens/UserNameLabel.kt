/*
 * Shows a member's display name and username, separated by a dot, as a row label.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class UserNameLabel(private val member: JSONObject): @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Missing keys come through as empty text.
        Text("${member.optString("displayName")} · ${member.optString("username")}")
    }
}
