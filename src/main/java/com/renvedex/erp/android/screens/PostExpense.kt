/*
 * Posts the expense whose id is read from the row, then calls changed. getString throws if id is
 * missing.
 */
package com.renvedex.erp.android.screens

import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

internal suspend fun postExpense(vm: ErpViewModel, row: JSONObject, changed: () -> Unit) {
    val id = row.getString("id")
    vm.api("/api/v1/expenses/${encode(id)}/post", "POST")
    changed()
}
