/*
 * Suspend entry point that passes the view model and shared screen states to loadTeam unchanged
 * and returns its result.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

import com.renvedex.erp.android.ErpViewModel

import org.json.JSONObject

suspend fun loadTeamData(
    vm: ErpViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    users: MutableState<List<JSONObject>>,
    loaded: MutableState<Boolean>
) = loadTeam(vm, busy, error, users, loaded)
