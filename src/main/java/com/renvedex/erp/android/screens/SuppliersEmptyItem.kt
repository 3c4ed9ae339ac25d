/*
 * Shows one line of text for a lazy list item, picked by whether the full supplier list is empty.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun LazyItemScope.SuppliersEmptyItem(suppliers: MutableState<List<JSONObject>>) {
            // Only the size of the whole list is checked, so any non-empty list gets the search
            // hint.
            Text(if (suppliers.value.isEmpty()) "No suppliers added yet." else "No matching supplier. Try a different search.")
}
