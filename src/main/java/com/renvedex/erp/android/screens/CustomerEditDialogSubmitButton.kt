/*
 * Renders the customer edit dialog's save button, which launches saveCustomer in the given scope
 * with the dialog's fields and consent state. The click handler is remembered across
 * recompositions and rebuilt only when one of the plain parameters changes. The enabled flag is
 * recomputed from the busy, consentLoading and reconfirm states on every composition.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
internal fun CustomerEditDialogSubmitButton(
    scope: CoroutineScope,
    phoneChanged: Boolean,
    customer: JSONObject,
    vm: ErpViewModel,
    oldOpted: Boolean,
    canConfigure: Boolean,
    done: (String?) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fields: SnapshotStateMap<String, String>,
    credit: MutableState<String>,
    marketing: MutableState<Boolean>,
    reconfirm: MutableState<Boolean>,
    consent: MutableState<JSONObject?>,
    opted: MutableState<Boolean>,
    language: MutableState<String>,
    source: MutableState<String>,
    consentLoading: MutableState<Boolean>
) {
    // The MutableState parameters are left out of the keys because saveCustomer reads them
    // when the button is clicked, so the lambda always sees current values.
    val onClick: () -> Unit = remember(scope, phoneChanged, customer, vm, oldOpted, canConfigure, done) {
        {
            // Each click starts its own coroutine, so the suspending saveCustomer runs outside the
            // click callback.
            scope.launch {
                saveCustomer(phoneChanged, customer, vm, oldOpted, canConfigure, done, busy, error, fields, credit, marketing, reconfirm, consent, opted, language, source)
            }
        }
    }

    // Disabled while saving or while consent loads; with phoneChanged true and reconfirm false it
    // stays disabled until reconfirm is set.
    ErpButton(
        onClick = onClick,
        enabled = !busy.value &&
            !consentLoading.value &&
            (!phoneChanged || reconfirm.value)
    ) { SaveButtonLabel(busy) }
}
