/*
 * Refreshes the session through refreshSession. Any exception is caught, and its message, which
 * may be null, goes into the error state instead of propagating.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

internal suspend fun ensureSession(
  vm: ErpViewModel,
  bootstrap: MutableState<JSONObject?>,
  sessionReady: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  try {
    refreshSession(vm, bootstrap, sessionReady)
  } catch (err: Exception) {
    setError(error, err.message)
  }
}
