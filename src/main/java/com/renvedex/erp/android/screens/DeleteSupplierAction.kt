/*
 * A callback object that, when invoked, puts its captured supplier into the shared deleting state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class DeleteSupplierAction(private val supplier: JSONObject, private val deleting: MutableState<JSONObject?>) : () -> Unit {
        override fun invoke() { deleting.value = supplier }
}
