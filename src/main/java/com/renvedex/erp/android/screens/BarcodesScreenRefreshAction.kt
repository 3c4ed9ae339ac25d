package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableIntState

/**
 * Adds one to the counter, so each call yields a new count, for example 3 becomes 4.
 */
internal fun refresh(refresh: MutableIntState) {
    refresh.intValue += 1
}
