/*
 * Renders a plain text label inside a row scope, ignoring the row itself.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ActionLabel(label: String) { Text(label) }
