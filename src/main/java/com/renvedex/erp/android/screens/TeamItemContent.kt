/*
 * Builds the per-row content for the team list. Each index is looked up in items and drawn as a
 * TeamMemberPanel inside a Panel, with the busy, selected and action states passed through
 * unchanged.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

/**
 * Returns a lambda instead of drawing directly, so the caller can use it as an indexed lazy-list
 * item slot.
 */
internal fun TeamItemContent(
    items: List<JSONObject>,
    permissions: Set<String>,
    busy: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    action: MutableState<TeamAction?>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    TeamItemOnItemContent(items, permissions, busy, selected, action, i)
}

@Composable
private fun TeamItemOnItemContent(
    items: List<JSONObject>,
    permissions: Set<String>,
    busy: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    action: MutableState<TeamAction?>,
    i: Int,
) {
    // The index must fall within items, or this lookup throws.
    val user = items[i]
    // Per-row expansion state, kept across recompositions of this item
    val expanded = remember { mutableStateOf(false) }
    Panel {
        TeamMemberPanel(user, permissions, expanded, busy, selected, action)
    }
}
