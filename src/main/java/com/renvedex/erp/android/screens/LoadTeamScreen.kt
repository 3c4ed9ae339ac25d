/*
 * Suspending entry point for the team screen that passes its model and state holders unchanged to
 * loadTeam, so it must be called from a coroutine.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import org.json.JSONObject

internal suspend fun loadTeamScreen(
    model: ErpViewModel, busy: MutableState<Boolean>, error: MutableState<String?>, 
    users: MutableState<List<JSONObject>>, loaded: MutableState<Boolean>
) {
    return loadTeam(model, busy, error, users, loaded)
}
