/*
 * Posts a clock request for the given code, then refreshes on success; busy covers the whole call
 * and any failure's message lands in error.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun clockAction(
    vm: ErpViewModel,
    code: String,
    refresh: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    // Clears a stale error so a retry starts clean.
    error.value = null
    try {
        vm.api("/api/v1/employees/clock/$code", "POST", JSONObject())
        refresh()
    } catch (e: CancellationException) {
        // Let coroutine cancellation propagate.
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
