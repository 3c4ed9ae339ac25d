/*
 * Lays out the returns screen's two lookup panels. One finds a sale by its original invoice number
 * and the other finds a completed return by its number. The caller owns every MutableState, so the
 * panels only read and write it. Button clicks start each lookup in the caller's coroutine scope.
 * Both panels get the same busy flag, so while either lookup runs, both entries and both buttons
 * are disabled.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.Primary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun BoxWithConstraintsScope.ReturnsScreenBoxContent(
    focus: FocusManager,
    scope: CoroutineScope,
    vm: ErpViewModel,
    invoice: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    sale: MutableState<JSONObject?>,
    quantities: MutableState<JSONObject>,
    preview: MutableState<JSONObject?>,
    result: MutableState<JSONObject?>,
    requestId: MutableState<String>,
    returnNumber: MutableState<String>,
    returnError: MutableState<String?>,
    foundReturn: MutableState<JSONObject?>
) {
    // Wide screens show both searches side by side, narrow ones stack them.
    if (maxWidth >= 700.dp) {
        // Each panel gets Modifier.weight(1f), so the row splits its width evenly after spacing:
        // for a 712 dp width, 712 − 12 = 700 leaves two 350 dp panels.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            ReturnsScreenInvoiceSearch(
                focus,
                scope,
                vm,
                invoice,
                busy,
                error,
                sale,
                quantities,
                preview,
                result,
                requestId,
                Modifier.weight(1f)
            )
            ReturnsScreenReturnSearch(
                focus,
                scope,
                vm,
                returnNumber,
                busy,
                returnError,
                foundReturn,
                Modifier.weight(1f)
            )
        }
        // This early return stops the narrow Column below from also being emitted on a wide
        // screen.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // The stacked layout passes the default Modifier, so each panel takes its natural width
        // instead of an equal share of the row.
        ReturnsScreenInvoiceSearch(
            focus,
            scope,
            vm,
            invoice,
            busy,
            error,
            sale,
            quantities,
            preview,
            result,
            requestId
        )
        ReturnsScreenReturnSearch(focus, scope, vm, returnNumber, busy, returnError, foundReturn)
    }
}

/**
 * The invoice search panel: finds the sale through InvoiceSearchLookup.
 */
@Composable
fun ReturnsScreenInvoiceSearch(
    focus: FocusManager,
    scope: CoroutineScope,
    vm: ErpViewModel,
    invoice: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    sale: MutableState<JSONObject?>,
    quantities: MutableState<JSONObject>,
    preview: MutableState<JSONObject?>,
    result: MutableState<JSONObject?>,
    requestId: MutableState<String>,
    modifier: Modifier = Modifier
) {
    Panel(modifier) {
        Text("Find invoice", style = MaterialTheme.typography.titleLarge)
        // The entry is locked while any lookup runs, so the number cannot change under a request
        // that is in flight.
        Entry("Original invoice number", invoice.value, { invoice.value = it }, enabled = !busy.value)
        // The button is enabled only for a non-blank number while nothing is running, so an input
        // of only spaces keeps it disabled.
        Primary("Find invoice", invoice.value.isNotBlank() && !busy.value) {
            // Focus is cleared before the lookup starts, so the entry stops editing first.
            focus.clearFocus()
            // InvoiceSearchLookup is built from the shared states, and its result is then invoked
            // with the launched coroutine's own scope as its argument.
            scope.launch { InvoiceSearchLookup(busy, error, sale, quantities, preview, result, invoice, vm, requestId)(this) }
        }
        // This shows whatever the invoice lookup last wrote to error. The return panel keeps its
        // own returnError, so the two messages never overwrite each other.
        ErrorNotice(error.value)
    }
}

/**
 * The return search panel: finds a completed return through returnSearchLookup.
 */
@Composable
fun ReturnsScreenReturnSearch(
    focus: FocusManager,
    scope: CoroutineScope,
    vm: ErpViewModel,
    returnNumber: MutableState<String>,
    busy: MutableState<Boolean>,
    returnError: MutableState<String?>,
    foundReturn: MutableState<JSONObject?>,
    modifier: Modifier = Modifier
) {
    Panel(modifier) {
        Text("Find return", style = MaterialTheme.typography.titleLarge)
        Entry("Return number", returnNumber.value, { returnNumber.value = it }, enabled = !busy.value)
        Primary("Find return", returnNumber.value.isNotBlank() && !busy.value) {
            focus.clearFocus()
            // Unlike the invoice panel, returnSearchLookup is called directly as a suspend
            // function inside the launched coroutine.
            scope.launch { returnSearchLookup(busy, returnError, foundReturn, returnNumber, vm) }
        }
        ErrorNotice(returnError.value)
    }
}
