package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Lays out the invoice search and the return search, which share one busy flag, so either search
 * shows when the other is running a request.
 */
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
    returnError: MutableState<String>,
    foundReturn: MutableState<JSONObject?>
) {
    // Wide screens show both searches side by side, narrow ones stack them.
    if (maxWidth >= 700.dp) {
        // Each child gets weight 1f, so at the 700 dp breakpoint each search is at least about 344
        // dp wide after the 12 dp gap.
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
        // Returning here keeps the stacked column below from also rendering on wide screens.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // No modifier is passed here, so the invoice search uses its default width when stacked.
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
