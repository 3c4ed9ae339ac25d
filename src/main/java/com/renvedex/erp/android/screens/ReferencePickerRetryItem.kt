/*
 * A composable list item that shows a Retry button tied to a shared counter.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.renvedex.erp.designsystem.ErpButton

internal class ReferencePickerRetryItem(
    private val retry: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each tap adds one to the counter, so code reading it sees it change, for example from 0
        // to 1 on the first tap.
        ErpButton(onClick = { retry.intValue += 1 }) {
            Text("Retry")
        }
    }
}
