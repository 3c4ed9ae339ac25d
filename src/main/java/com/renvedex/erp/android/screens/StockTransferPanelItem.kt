/*
 * Wraps the stock transfer form in a `Panel` for use as a lazy-list item. It forwards every input
 * unchanged to `StockTransferPanelContent` and lets that class do the composing.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Panel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class StockTransferPanelItem(
    private val editable: Boolean,
    private val vm: ErpViewModel,
    private val journal: CheckoutJournal,
    private val scope: CoroutineScope,
    private val optionsError: MutableState<String?>,
    private val options: MutableState<JSONObject?>,
    private val destination: MutableState<String>,
    private val selected: MutableState<List<TransferSelection>>,
    private val notes: MutableState<String>,
    private val error: MutableState<String?>,
    private val unresolved: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val refresh: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A fresh content object is built on each composition here. It is cheap because it only
        // stores references, and the `remember` calls inside keep the callbacks stable.
        Panel {
            // `with` puts the content object in receiver position so its `ColumnScope` extension
            // `invoke` can run. It resolves against the column scope the `Panel` lambda supplies.
            with(
                StockTransferPanelContent(
                    editable, vm, journal, scope, optionsError, options, destination, selected,
                    notes, error, unresolved, busy, notice, refresh
                )
            ) { invoke() }
        }
    }
}
