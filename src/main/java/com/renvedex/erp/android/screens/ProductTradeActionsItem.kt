/*
 * Draws the product trade report's action row: Run, Reset and, for permitted users, Export CSV.
 * Every filter, paging and status value is a state holder owned by the caller, so these buttons
 * only write to shared state and hand the export work to productTradeExport in the caller's
 * coroutine scope. Run and Reset both restart paging at 0 and bump the refresh counter, and all
 * buttons are disabled while busy is true.
 */
package com.renvedex.erp.android.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ProductTradeActionsItem(
    today: LocalDate,
    vm: ErpViewModel,
    scope: CoroutineScope,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    page: MutableIntState,
    refresh: MutableIntState,
    busy: MutableState<Boolean>,
    query: MutableState<String>,
    category: MutableState<String>,
    brand: MutableState<String>,
    supplierSearch: MutableState<String>,
    supplierId: MutableState<String>,
    period: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    rank: MutableState<String>,
    noSales: MutableState<Boolean>,
    compare: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    storeId: MutableState<String>,
    size: MutableState<String>,
    exportBytes: MutableState<ByteArray?>,
    error: MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Incrementing refresh gives it a new value even when page is already 0, so repeated Run
        // presses still register as a change.
        ErpButton({ page.intValue = 0; refresh.intValue += 1 }, enabled = !busy.value) { Text("Run") }
        // Reset clears the text filters and supplier choice, then passes period, from and to with
        // "MONTH" to periodDates, with today as the reference date.
        OutlinedButton({ query.value = ""; category.value = ""; brand.value = ""; supplierSearch.value = ""; supplierId.value = ""; periodDates(today, period, from, to, "MONTH")
        // Restores the default ranking and switches off the no-sales and compare options before
        // rerunning from page 0.
        rank.value = "SALE_AMOUNT"; noSales.value = false; compare.value = false
        page.intValue = 0; refresh.intValue += 1 }, enabled = !busy.value) { Text("Reset") }
        // A null identity or missing permissions becomes an empty list, so the export button is
        // hidden unless REPORT_SALES_EXPORT is granted.
        if (vm.identity?.permissions.orEmpty().contains("REPORT_SALES_EXPORT")) OutlinedButton({
            // The export flag is raised before the coroutine starts so the button disables immediately.
            exporting.value = true
            scope.launch {
                // Clears any earlier message to an empty string before the export starts.
                error.value = ""
                // Passes the exporting flag along with the filters, paging state and result
                // holders, so the export call can update them.
                productTradeExport(vm, saveFile, from, to, storeId, query, supplierId, category, brand, rank, noSales, compare, page, size, exportBytes, error, exporting)
            } }, enabled = !busy.value && !exporting.value) { Text("Export CSV") }
    }
}
