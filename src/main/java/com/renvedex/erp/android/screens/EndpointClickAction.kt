/*
 * Handles a tap on an endpoint by hiding the section list, then putting an endpoint with no
 * parameters and no download into the selected state and any other endpoint into the action state.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState

internal class EndpointClickAction(
  private val endpoint: Endpoint,
  private val showSections: MutableState<Boolean>,
  private val selected: MutableState<Endpoint?>,
  private val action: MutableState<Endpoint?>
) : Function0<Unit> {
  override fun invoke() {
    showSections.value = false
    if ((endpoint.parameters.isEmpty() && !endpoint.download)) {
      selected.value = endpoint
    } else {
      action.value = endpoint
    }
  }
}

/**
 * Builds a one-off action and runs it at once, for callers without a stored lambda.
 */
internal fun selectEndpoint(endpoint: Endpoint, showSections: MutableState<Boolean>, selected: MutableState<Endpoint?>, action: MutableState<Endpoint?>) =
  EndpointClickAction(endpoint, showSections, selected, action).invoke()
