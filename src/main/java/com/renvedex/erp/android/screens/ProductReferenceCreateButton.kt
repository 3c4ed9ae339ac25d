package com.renvedex.erp.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ProductReferenceCreateButton(
    private val scope: CoroutineScope,
    private val done: (JSONObject) -> Unit,
    private val vm: ErpViewModel,
    private val type: String,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>
) : (Composer?, Int) -> Unit {

    override fun invoke(p1: Composer?, p2: Int) {
        @Suppress("DEPRECATION")
        with (p1!! as Composer) {

        // The low two bits of p2 equal to 2 mean no inputs changed, so composition may skip this
        // body.
        if ((p2 and 3) != 2 || !skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1418723588, p2, -1, "com.renvedex.erp.android.screens.ProductReferenceCreate.<anonymous> (ProductEditor.kt:100)")
            }
            @Suppress("EXPERIMENTAL_API_USAGE")
            val coroutineScope: CoroutineScope = scope
            val done: (JSONObject) -> Unit = done
            val vm: ErpViewModel = vm
            val str: String = type
            val mutableState: MutableState<String> = name
            val mutableState2: MutableState<String?> = error
            val mutableState3 = busy
            startReplaceGroup(-898320334)
            val zChangedInstance: Boolean = changedInstance(coroutineScope) or
                    changed(done) or
                    changedInstance(vm) or
                    changed(str)
            var objRememberedValue = rememberedValue()
            // The click lambda is rebuilt only when the scope, callback, view model or type
            // changes, or on first composition; otherwise the remembered one is reused so
            // ErpButton sees a stable onClick.
            if (zChangedInstance || objRememberedValue == Composer.Companion.Empty) {
                // busy is set before launching, which disables the button at once and blocks a
                // second request until the request function clears it in its finally block.
                val function0: () -> Unit = {
                    busy.value = true
                    coroutineScope.launch {
                        productReferenceCreateRequest(done, vm, str, mutableState, mutableState2, mutableState3)
                    }
                }
                objRememberedValue = function0
                updateRememberedValue(objRememberedValue)
            }
            endReplaceGroup()
            ErpButton(
                onClick = objRememberedValue as () -> Unit,
                modifier = null,
                enabled = !busy.value && name.value.isNotBlank(),
                content = `ComposableSingletons$ProductEditorKt`.INSTANCE.`getLambda_14$app_release`(),
                composer2 = this,
                i = 3072,
                i2 = 2
            )
            if (isTraceInProgress()) {
                traceEventEnd()
                return@with
            }


            return@with
        }
        skipToGroupEnd()
    }
    }
}
