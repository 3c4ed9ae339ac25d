/*
 * Offers the period picker and hands each pick, along with today's date and the from and to
 * states, to applyPeriod.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Suppress("FunctionName")
private class PeriodChoice(
    private val today: LocalDate,
    private val period: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Disabled while busy; today comes from the constructor, not from the clock at the moment
        // of the pick.
        CustomerChoice("Period", period.value, customerPeriods, !busy.value) { applyPeriod(today, period, from, to, it) }
    }
}
