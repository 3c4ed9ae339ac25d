package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

// Refreshes the POS session after a shift has been saved.
suspend fun refreshShiftSession(
    vm: ErpViewModel,
    bootstrap: MutableState<JSONObject?>,
    sessionReady: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The shift is already saved at this point; a failed refresh is only reported.
    try {
        // Only the refresh is guarded here; the saved shift is not touched whichever way this
        // ends.
        refreshSession(vm, bootstrap, sessionReady)
    } catch (e: Exception) {
        // The message says the shift was saved, so the user knows a refresh failure did not lose
        // it.
        setError(error, "Shift saved. Refresh POS to check its current status: ${e.message}")
    }
}
