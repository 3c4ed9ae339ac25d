/*
 * Fetches the full product record for each row that records yields from a list result, with one
 * concurrent request per row id.
 */
package com.renvedex.erp.android.screens

import com.renvedex.erp.android.ErpViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

internal suspend fun CoroutineScope.fetchProductRows(result: JSONObject, vm: ErpViewModel): List<JSONObject> =
    records(result).map { row ->
        async { vm.api("/api/v1/inventory/products/${encode(row.getString("id"))}") as JSONObject }
    }.awaitAll()
