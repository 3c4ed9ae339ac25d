/*
 * Loads six inventory reference lists at once, each by its own request, and returns them keyed by
 * list name.
 */
package com.renvedex.erp.android.screens

import com.renvedex.erp.android.ErpViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

/**
 * Every key gets its own async call in the given scope, so the requests run together; awaitAll
 * fails if any of them fails.
 */
private suspend fun fetchAllInventoryRecords(scope: CoroutineScope, vm: ErpViewModel): Map<String, List<JSONObject>> =
    listOf("categories", "brands", "manufacturers", "units", "tax-profiles", "suppliers")
        .map { key -> scope.async { fetchInventoryRecords(key, vm) } }
        .awaitAll()
        .toMap()
