/*
 * Places two summary panels side by side: one for the total supplier count and one for
 * GST-registered suppliers. Both read the same loaded flag and list, so they switch from dashes to
 * numbers together.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

@Composable
internal fun LazyItemScope.SuppliersStatsRow(
    loaded: MutableState<Boolean>,
    suppliers: MutableState<List<JSONObject>>,
) {
    // Because each panel has weight 1f, each takes half of the width left after the 8 dp gap.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Panel(Modifier.weight(1f)) {
            SuppliersTotalPanel(loaded, suppliers)
        }
        Panel(Modifier.weight(1f)) {
            SuppliersGstPanel(loaded, suppliers)
        }
    }
}
