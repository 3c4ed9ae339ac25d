/*
 * Shows one supplier row for a lazy list. The row picks the JSON object at the given index and
 * draws SupplierDetailsPanel inside a Panel. Every row gets the same permissions set and the same
 * four state holders, so that state is shared across the list.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renvedex.erp.designsystem.Panel

import org.json.JSONObject

class SuppliersItemContent(
    private val items: List<JSONObject>,
    private val permissions: Set<String>,
    private val selected: MutableState<JSONObject?>,
    private val editing: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val deleting: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or the list lookup throws. The scope parameter is never
        // read.
        val item = items[index]
        Panel(
            content = {
                SupplierDetailsPanel(item, permissions, selected, editing, busy, deleting)
            }
        )
    }

}
