/*
 * Suspending wrapper that passes the view model and the busy, error, customers and loaded states
 * unchanged, in order, to loadCustomers.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

private suspend fun customersLoadTask(
    vm: ErpViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    customers: MutableState<List<JSONObject>>,
    loaded: MutableState<Boolean>,
) {
    loadCustomers(vm, busy, error, customers, loaded)
}
