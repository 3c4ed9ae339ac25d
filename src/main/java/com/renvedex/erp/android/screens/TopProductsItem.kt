/*
 * Wraps the top products panel body in a Panel as one lazy-list item, passing the same possibly
 * null JSON object through.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renvedex.erp.designsystem.Panel
import org.json.JSONObject

internal class TopProductsItem(
    private val data: JSONObject?,
) {
    @Composable
    fun LazyItemScope.Content() {
        Panel {
            with(TopProductsPanelContent(data)) { Content() }
        }
    }
}
