/*
 * A callback object that, when invoked, stores its captured supplier as selected and then sets
 * editing to true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class SelectSupplierAction(private val supplier: JSONObject, private val selected: MutableState<JSONObject?>, private val editing: MutableState<Boolean>) : () -> Unit {
        override fun invoke() { selected.value = supplier; editing.value = true }
}
