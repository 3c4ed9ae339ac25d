/*
 * Chooses the draft-save caption: while pendingSave holds a draft, the label offers a retry
 * instead of a fresh save.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

@Composable
internal fun RowScope.SaveDraftLabel(
    pendingSave: MutableState<JSONObject?>,
) {
    Text(if (pendingSave.value != null) "Retry saving draft" else "Save draft now")
}
