/*
 * Requests the inventory endpoint for one key and returns that key paired with its records.
 */
package com.renvedex.erp.android.screens

import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

internal suspend fun fetchInventoryRecords(key: String, vm: ErpViewModel): Pair<String, List<JSONObject>> =
    key to records(vm.api("/api/v1/inventory/$key"))
