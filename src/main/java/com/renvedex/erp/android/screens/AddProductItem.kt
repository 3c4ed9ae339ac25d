/*
 * Renders an add-product button inside a lazy list item, and only for users whose permissions
 * include PRODUCT_CREATE.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Primary
import org.json.JSONObject

@Composable
internal fun LazyItemScope.AddProductItem(
    permissions: Set<String>,
    busy: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    editing: MutableState<Boolean>
) {
    if ("PRODUCT_CREATE" in permissions) {
        // The button is disabled while the busy helper reports true. Clicking it passes null to
        // the selection helper first, then true to the editing helper.
        Primary("Add product", enabled = !productsScreenBusy(busy)) {
            productsScreenSelected(selected, null)
            productsScreenEditing(editing, true)
        }
    }
}
