/*
 * Adds one to the shared refresh counter on each call, for example 3 becomes 4, so readers of that
 * state see a change.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState

internal class ExpensesRefreshAction(private val refresh: MutableIntState) : () -> Unit {
    override operator fun invoke() {
        refresh.intValue = refresh.intValue + 1
    }
}
