/*
 * Draws an endpoint's label as plain text inside a row.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EndpointLabel(private val endpoint: Endpoint) {
  @Composable
  operator fun RowScope.invoke() {
    Text(endpoint.label)
  }
}
