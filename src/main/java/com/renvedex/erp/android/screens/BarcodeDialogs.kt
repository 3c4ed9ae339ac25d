/*
 * Compose dialogs for the barcode workflow: mapping a barcode to a SKU batch or resolving a
 * reported unknown barcode, reporting an unknown scan, and dismissing one. Each dialog keeps its
 * form fields and busy and error flags in remembered MutableState holders. Its submit routine,
 * launched on the composition's coroutine scope, receives those holders rather than plain values,
 * so it can set busy, write errors and read the latest input. In the mapping dialog, typing a
 * query searches SKU options; picking an option sets the SKU, and that SKU's id keys the effect
 * that loads its batches.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.Primary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A non-null unknown switches the dialog into resolve mode: the title changes, the barcode is
 * prefilled from its barcodeValue and shown read-only, and an optional resolution note appears.
 * With null, the barcode is typed in.
 */
@Composable
fun BarcodeMapDialog(vm:ErpViewModel,unknown:JSONObject?,close:()->Unit,completed:()->Unit){
    var query by remember{mutableStateOf("")};var options by remember{mutableStateOf(listOf<JSONObject>())}
    val skuState=remember{mutableStateOf<JSONObject?>(null)};var sku by skuState;var batches by remember{mutableStateOf(listOf<JSONObject>())};val batchIdState=remember{mutableStateOf("")};var batchId by batchIdState
    val loadingBatchesState=remember{mutableStateOf(false)};var loadingBatches by loadingBatchesState;var batchIssue by remember{mutableStateOf<String?>(null)}
    // Defaults: format EAN_13, base quantity "1", and primary checked.
    val barcodeState=remember{mutableStateOf(unknown?.let{customerText(it,"barcodeValue")}.orEmpty())};var barcode by barcodeState;val formatState=remember{mutableStateOf("EAN_13")};var format by formatState
    val quantityState=remember{mutableStateOf("1")};var quantity by quantityState;val primaryState=remember{mutableStateOf(true)};var primary by primaryState;val notesState=remember{mutableStateOf("")};var notes by notesState
    val busyState=remember{mutableStateOf(false)};var busy by busyState;val errorState=remember{mutableStateOf<String?>(null)};var error by errorState
    val scope=rememberCoroutineScope()
    // Because this effect is keyed on query, each keystroke cancels the running coroutine during
    // its 220 ms delay, so only the query left after a pause is sent. A query under two characters
    // after trimming, such as " a ", clears the options without a request. CancellationException
    // is rethrown so that a superseded search is not shown as an error.
    LaunchedEffect(query){
        if(query.trim().length<2){options=emptyList();return@LaunchedEffect}
        // Debounce typing before searching.
        try{delay(220);options=records(vm.api("/api/v1/barcodes/sku-options?q=${encode(query.trim())}&limit=12"))}
        catch(e:CancellationException){throw e}
        catch(e:Exception){error=e.message}
    }
    // Keyed on the skuId string, not the JSONObject. Picking an option with the same skuId does
    // not rerun the effect, so the batch choice is kept. Setting sku to null changes the key to
    // null, which clears the batch state and returns before any request.
    LaunchedEffect(sku?.let{customerText(it,"skuId")}){
        batchId="";batches=emptyList();batchIssue=null
        val skuId=sku?.let{customerText(it,"skuId")}.orEmpty();if(skuId.isBlank())return@LaunchedEffect
        try{
            loadingBatches=true
            batches=records(vm.api("/api/v1/barcodes/skus/${encode(skuId)}/batches"))
            // An empty result is reported as batchIssue rather than error, and the batch picker
            // below stays disabled.
            if(batches.isEmpty()) batchIssue="This SKU has no active or exhausted, non-expired batch in the active store. Receive stock for this SKU before mapping its barcode."
        }catch(e:CancellationException){throw e}
        catch(e:Exception){batchIssue=e.message}
        finally{loadingBatches=false}
    }
    // The holders passed to BarcodeMapDialogContent are the same ones the form fields edit, so its
    // actions act on the current input.
    CustomerModal(if(unknown==null)"Map barcode" else "Resolve unknown barcode",busy,close,{
        // The validated mapping body (BarcodeRules.kt) is sent to the mapping or resolve endpoint.
        BarcodeMapDialogContent(vm,busyState,errorState,scope,close,completed,unknown,skuState,batchIdState,barcodeState,formatState,quantityState,primaryState,notesState)()
    },{
        ErrorNotice(batchIssue)
        if(sku==null){
            Entry("Search sellable SKU",query,{query=it},false,!busy)
            LazyColumn(Modifier.heightIn(max=150.dp)){
                // Rows are keyed by skuId. Choosing one stores the whole option and clears the
                // query and options, which collapses the search list.
                items(options,{customerText(it,"skuId")}){option->ListRow(customerText(option,"skuCode"),customerText(option,"skuName")){sku=option;query="";options=emptyList()}}
            }
        }else Panel{
            Text(sku?.let{customerText(it,"skuCode")}.orEmpty(),fontWeight=FontWeight.Bold)
            // Change sets sku to null, which reruns the batch effect and resets batchId and
            // batches.
            Text("${sku?.let{customerText(it,"productName")}.orEmpty()}${sku?.optJSONObject("variant")?.let{variant->", ${customerText(variant,"optionValue")}"}.orEmpty()}"); TextButton(onClick={sku=null;query="";options=emptyList()},enabled=!busy,content={Text("Change")})
        }
        // A disabled button, labelled by EligibleBatchLabel from the loading state, appears only
        // when a SKU is chosen and has no batches. Otherwise the choice lists batch id against a
        // label such as "code · MRP x · available y". With no SKU, this is an empty choice list.
        if(sku!=null&&batches.isEmpty())Column{Text("Actual batch",style=MaterialTheme.typography.labelMedium);OutlinedButton(onClick={},enabled=false,modifier=Modifier.fillMaxWidth()){EligibleBatchLabel(loadingBatchesState)}}
        else CustomerChoice("Actual batch",batchId,batches.map{batch->batch.getString("id") to "${customerText(batch,"internalBatchCode")} \u00b7 MRP ${stockNumber(batch.opt("mrp"))} \u00b7 available ${stockNumber(batch.opt("availableQuantity"))}"},!busy,{batchId=it})
        Text("MRP, selling price, expiry and available stock identify the actual batch.",style=MaterialTheme.typography.bodySmall)
        if(unknown==null)Entry("Barcode value",barcode,{barcode=it},false,!busy) else CustomerValue("Barcode value",barcode)
        CustomerChoice("Format",format,barcodeFormats,!busy,{format=it})
        Entry("Base quantity",quantity,{quantity=it},false,!busy)
        Row(verticalAlignment=Alignment.CenterVertically){Checkbox(primary,{primary=it},enabled=!busy);Text("Set as primary barcode for this SKU",fontWeight=FontWeight.Bold)}
        // An edit that would exceed 500 characters is ignored whole, not truncated, so the
        // previous note stays.
        if(unknown!=null)Entry("Resolution note (optional)",notes,{value->if(value.length<=500)notes=value},false,!busy)
        ErrorNotice(error)
    })
}

/**
 * Scan source defaults to POS_SCAN. Report passes the state holders to vm.submitUnknownBarcode,
 * which receives completed along with them.
 */
@Composable
fun UnknownBarcodeDialog(vm:ErpViewModel,close:()->Unit,completed:()->Unit){
    val barcodeState=remember{mutableStateOf("")};var barcode by barcodeState;val sourceState=remember{mutableStateOf("POS_SCAN")};var source by sourceState
    val busyState=remember{mutableStateOf(false)};var busy by busyState;val errorState=remember{mutableStateOf<String?>(null)};var error by errorState
    val scope=rememberCoroutineScope()
    CustomerModal("Report unknown barcode",busy,close,{
        TextButton(onClick=close,enabled=!busy,content={Text("Cancel")})
        Primary("Report",!busy,{scope.launch{vm.submitUnknownBarcode(completed,busyState,errorState,barcodeState,sourceState)}})
    },{
        Text("Report a scan that did not resolve to an active SKU. It will go to the review queue.")
        Entry("Barcode value",barcode,{barcode=it},false,!busy)
        CustomerChoice("Scan source",source,listOf("POS_SCAN" to "POS scan","INVENTORY" to "Inventory","MANUAL" to "Manual"),!busy,{source=it})
        ErrorNotice(error)
    })
}

/**
 * Shows the row's barcode value and collects an optional note, capped at 500 characters the same
 * way as the resolution note. Dismiss passes the row and the holders to unknownDismissRequest.
 */
@Composable
fun UnknownDismissDialog(vm:ErpViewModel,row:JSONObject,close:()->Unit,completed:()->Unit){
    val notesState=remember{mutableStateOf("")};var notes by notesState;val busyState=remember{mutableStateOf(false)};var busy by busyState;val errorState=remember{mutableStateOf<String?>(null)};var error by errorState
    val scope=rememberCoroutineScope()
    CustomerModal("Dismiss unknown barcode",busy,close,{
        TextButton(onClick=close,enabled=!busy,content={Text("Cancel")})
        Primary("Dismiss",!busy,{scope.launch{unknownDismissRequest(vm,row,completed,busyState,errorState,notesState)}})
    },{
        Text(customerText(row,"barcodeValue"),fontWeight=FontWeight.Bold); Text("Dismiss only when this scan should not map to a sellable SKU.")
        Entry("Note (optional)",notes,{if(it.length<=500)notes=it},false,!busy); ErrorNotice(error)
    })
}

/**
 * A full-width text button with a bold title over a small subtitle; the mapping dialog uses it for
 * SKU search results.
 */
@Composable
fun ListRow(title:String,subtitle:String,onClick:()->Unit){
    TextButton(onClick=onClick,modifier=Modifier.fillMaxWidth()){Column(Modifier.fillMaxWidth()){Text(title,fontWeight=FontWeight.Bold);Text(subtitle,style=MaterialTheme.typography.bodySmall)}}
}
