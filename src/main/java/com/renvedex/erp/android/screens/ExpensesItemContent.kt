/*
 * Composes one expense row of a lazy list, chosen by index. It casts items[index] to a JSONObject
 * and hands it to ExpenseRow with three callbacks: one bumps the refresh counter, and the others
 * store a row as the reversing or editor target.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

private class ExpensesItemContent(
    private val items: List<*>,
    private val vm: ErpViewModel,
    private val permissions: Set<String>,
    private val refresh: MutableIntState,
    private val reversing: MutableState<JSONObject?>,
    private val editor: MutableState<JSONObject?>,
) :
    @Composable
    (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: kotlin.Int) {
        // Throws ClassCastException if the item is not a JSONObject.
        val row = items[index] as JSONObject
        // remember keeps the same callback objects across recompositions of this item.
        val onRefresh = remember { ExpensesRefreshAction(refresh) }
        val onReversing = remember { SetReversing(reversing) }
        val onEditor = remember { SetEditor(editor) }
        ExpenseRow(vm, row, permissions, onRefresh, onReversing, onEditor)
    }
}
