package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

/**
 * Same delegation as customersLoadTask in CustomersLoadTask4.kt, passing the identical state
 * holders to loadCustomers.
 */
private suspend fun customersLoadTask(
    vm: ErpViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    customers: MutableState<List<JSONObject>>,
    loaded: MutableState<Boolean>,
) {
    loadCustomers(vm, busy, error, customers, loaded)
}
