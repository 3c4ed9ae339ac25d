/*
 * Shows the Period choice over tradePeriods, enabled only while busy is false. Picking a key
 * passes today, that key and the period, from and to holders to periodDates.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Composable
internal fun PeriodChoiceContent(
    today: LocalDate,
    period: MutableState<String>,
    busy: MutableState<Boolean>,
    from: MutableState<String>,
    to: MutableState<String>,
    page: MutableIntState,
) {
    CustomerChoice(
        "Period",
        period.value,
        tradePeriods,
        !busy.value,
        { key ->
            periodDates(today, period, from, to, key)
            // Runs after periodDates, so any newly picked period starts on page 0.
            page.intValue = 0
        },
    )
}
