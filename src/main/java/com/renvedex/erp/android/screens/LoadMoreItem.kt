/*
 * Renders a full-width "Load more" button as a single list item. Clicking it copies the page's
 * nextCursor text into shared cursor state. The button is disabled while the shared loading flag
 * is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renvedex.erp.designsystem.ErpButton
import org.json.JSONObject

internal class LoadMoreItem(
    private val page: JSONObject,
    private val cursor: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ErpButton(
            onClick = {
                cursor.value = customerText(page, "nextCursor")
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Load more")
        }
    }
}
