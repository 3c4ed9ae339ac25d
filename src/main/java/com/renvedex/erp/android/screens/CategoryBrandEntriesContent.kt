/*
 * Renders two text entries, Category and Brand. Each reads its text from its own state holder and
 * writes edits back to it. Both are disabled while the shared busy flag is true.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvedex.erp.designsystem.Entry

@Composable
private fun CategoryBrandEntriesContent(
    category: MutableState<String>,
    busy: MutableState<Boolean>,
    brand: MutableState<String>,
) {
    // Reading the state value during composition means a later write to category recomposes this
    // entry with the new text.
    val categoryValue = readCategory(category)
    Entry("Category", categoryValue, { value -> writeCategory(category, value) }, enabled = !readBusy(busy))
    val brandValue = readBrand(brand)
    Entry("Brand", brandValue, { value -> writeBrand(brand, value) }, enabled = !readBusy(busy))
}

private fun readCategory(state: MutableState<String>): String = state.value
private fun writeCategory(state: MutableState<String>, value: String) { state.value = value }
private fun readBrand(state: MutableState<String>): String = state.value
private fun writeBrand(state: MutableState<String>, value: String) { state.value = value }
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
