/*
 * POSTs the trimmed name to the inventory endpoint for the type and passes the reply, cast to
 * JSONObject, to done.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Suppress("EXPERIMENTAL_API_USAGE")
internal suspend fun productReferenceCreateRequest(
    done: (JSONObject) -> Unit,
    vm: ErpViewModel,
    type: String,
    name: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
){
	// Failures set error to their message, while cancellation is rethrown without being recorded.
	// Busy is cleared in every outcome.
	try{done(vm.api("/api/v1/inventory/$type","POST",JSONObject().put("name",name.value.trim())) as JSONObject)}
	catch(e:CancellationException){throw e}
	catch(e:Exception){error.value=e.message}
	finally{busy.value=false}
}
