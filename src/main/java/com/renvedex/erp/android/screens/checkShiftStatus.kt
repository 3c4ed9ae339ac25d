/*
 * Refreshes the session once a shift has started. On any failure it stores an error saying the
 * shift started, asks for a retry and adds the exception's message.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

internal suspend fun checkShiftStatus(
  vm: ErpViewModel,
  bootstrap: MutableState<JSONObject?>,
  sessionReady: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  try {
    refreshSession(vm, bootstrap, sessionReady)
  } catch (err: Exception) {
    setError(error, "Shift started. Retry checking its status: ${err.message}")
  }
}
