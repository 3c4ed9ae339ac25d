/*
 * Compose forms for editing a product SKU and its pricing per store. ProductSkuDialog seeds a
 * snapshot state map from the SKU JSON and passes it to ProductSkuFields, which writes each edit
 * back into that map. The footer content built by ProductSkuDialogContent receives the same map
 * and flags. ProductStorePricing loads store records from the inventory API in an effect keyed by
 * a reload counter, and selectStore copies one record into the shared editable state that the tier
 * panels and the footer read. ProductSelect opens a searchable modal over id, name and code
 * records, and each pick, clear or add closes it through a shared open flag.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Panel

import org.json.JSONObject

import java.util.concurrent.CancellationException

/**
 * The caller's map is the only copy of the form, because every text field writes straight into it.
 * Input over the length cap is truncated rather than rejected. The two checkbox flags are kept
 * outside the map and are reported through changeBatch and changeExpiry.
 */
@Composable
fun ProductSkuFields(
    values: MutableMap<String, String>,
    batchManaged: Boolean,
    expiryManaged: Boolean,
    units: List<JSONObject>,
    taxes: List<JSONObject>,
    editable: Boolean,
    changeBatch: (Boolean) -> Unit,
    changeExpiry: (Boolean) -> Unit,
) {
    // Each triple is the map key, the label and the maximum length kept.
    listOf(
        Triple("variantName", "Variant / pack name", 160),
        Triple("size", "Size", 80),
        Triple("colour", "Colour", 80),
        Triple("weight", "Weight", 30),
    ).forEach { (key, label, max) ->
        Entry(label, values[key].orEmpty(), { values[key] = it.take(max) }, enabled = editable)
    }
    ProductSelect("Base unit", values["unitId"].orEmpty(), units, enabled = editable) { values["unitId"] = it }
    ProductSelect("Tax profile", values["taxProfileId"].orEmpty(), taxes, enabled = editable) { values["taxProfileId"] = it }
    // The cap only limits the length to 8 characters; the number of digits and the digit
    // characters themselves are not checked here.
    Entry("HSN code (4, 6 or 8 digits)", values["hsnCode"].orEmpty(), { values["hsnCode"] = it.take(8) }, enabled = editable)
    listOf(
        "costPrice" to "Cost price (purchase rate)",
        "mrp" to "MRP",
        "discountPercent" to "Discount %",
    ).forEach { (key, label) ->
        Entry(label, values[key].orEmpty(), { values[key] = it.take(30) }, enabled = editable)
    }
    // Read-only preview; an unparsable MRP or discount leaves it blank.
    val selling = runCatching { productRate(values["mrp"].orEmpty(), values["discountPercent"].orEmpty()) }.getOrNull()
    Entry("Selling price", selling?.toPlainString().orEmpty(), {}, enabled = false)
    // There is no warning unless both prices parse, and the test is strict. For example, a selling
    // price of 90 against a cost of 95 warns, 95 against 95 does not, and a cost of "abc" becomes
    // null and skips the check.
    val belowCost = selling != null && values["costPrice"]?.toBigDecimalOrNull()?.let { selling < it } == true
    Text(
        if (belowCost) "Warning: selling price is below cost price." else "Calculated from MRP and discount.",
        style = MaterialTheme.typography.bodySmall,
    )
    Entry(
        "Reward rate override %",
        values["rewardRateOverride"].orEmpty(),
        { values["rewardRateOverride"] = it.take(30) },
        enabled = editable,
    )
    Text("Blank inherits the global rate; 0 disables points.", style = MaterialTheme.typography.bodySmall)
    CustomerCheck("Batch managed", batchManaged, editable, changeBatch)
    CustomerCheck("Expiry managed", expiryManaged, editable, changeExpiry)
}

/**
 * The value is a record id, not a display text. The button shows the matching row's name and code,
 * or "Select …" when the value is blank, or "Selected record" when the id is not among the rows.
 */
@Composable
fun ProductSelect(
    label: String,
    value: String,
    rows: List<JSONObject>,
    enabled: Boolean = true,
    required: Boolean = false,
    onPick: ((String) -> Unit)? = null,
    change: (String) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    Text(label, style = MaterialTheme.typography.labelMedium)
    // The search is reset on every open, so an earlier query does not filter the new list.
    OutlinedButton({ query.value = ""; open.value = true }, Modifier.fillMaxWidth(), enabled = enabled) {
        Text(
            rows.firstOrNull { customerText(it, "id") == value }?.let { "${customerText(it, "name")} · ${customerText(it, "code")}" }
                ?: if (value.isBlank()) "Select ${label.lowercase()}" else "Selected record",
        )
    }
    if (open.value) {
        // The footer offers Clear and Close, and the body lists the options; both close the modal
        // by setting open to false.
        CustomerModal(label, false, { open.value = false }, {
            ProductSelectSearch(required, change, open)
        }) { ProductSelectOptions(rows, onPick, query, change, open) }
    }
}

/**
 * None of the remembered state has keys, so the form is seeded from sku only once. A different sku
 * passed in a later recomposition does not reset it.
 */
@Composable
fun ProductSkuDialog(
    vm: ErpViewModel,
    productId: String,
    sku: JSONObject?,
    units: List<JSONObject>,
    taxes: List<JSONObject>,
    close: () -> Unit,
    saved: (JSONObject) -> Unit,
) {
    val values = remember { mutableStateMapOf<String, String>().apply { putAll(skuValues(sku)) } }
    // A missing flag or a null sku both give false.
    val batch = remember { mutableStateOf(sku?.optBoolean("batchManaged") == true) }
    val expiry = remember { mutableStateOf(sku?.optBoolean("expiryManaged") == true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    CustomerModal(
        if (sku == null) "Add SKU" else "Edit ${customerText(sku, "skuCode")}",
        busy.value,
        close,
        footer = {
            ProductSkuDialogContent(
                scope, productId, sku, saved, vm, error, busy, values, batch, expiry,
            )()
        },
    ) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // These codes cannot be edited here; a new SKU shows placeholder text in both fields
        // instead of a code.
        Entry("SKU code", sku?.let { customerText(it, "skuCode") } ?: "Generated automatically", {}, enabled = false)
        Entry("Inventory code", sku?.let { customerText(it, "inventoryCode") } ?: "Generated automatically", {}, enabled = false)
        // All fields are locked while a save is running.
        ProductSkuFields(values, batch.value, expiry.value, units, taxes, !busy.value, { batch.value = it }, { expiry.value = it })
    }
}

@Composable
fun ProductStorePricing(
    vm: ErpViewModel,
    sku: JSONObject,
    close: () -> Unit,
    saved: () -> Unit,
) {
    val records = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val storeId = remember { mutableStateOf("") }
    val enabled = remember { mutableStateOf(true) }
    val maximum = remember { mutableStateOf("") }
    val rows = remember { mutableStateListOf<Pair<String, String>>() }
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Without an identity, the permission list is empty, so canSave is false and the editing
    // controls stay disabled.
    val canSave = vm.identity?.permissions.orEmpty().contains("INVENTORY_STORE_PRICING_MANAGE")
    // Loads the per-store rows; bumping reload runs it again.
    LaunchedEffect(reload.intValue) {
        busy.value = true
        error.value = null
        try {
            val response = vm.api(
                "/api/v1/inventory/store-sku-pricing/${encode(sku.getString("id"))}",
            )
            records.value = response.records()
            // The record marked activeStore is preferred; otherwise the first record is used.
            val selected = records.value.firstOrNull { it.optBoolean("activeStore") }
                ?: records.value.firstOrNull()
            if (selected != null) selectStore(rows, storeId, enabled, maximum, selected)
            // An empty result sets this message, and once busy clears, the Retry button appears as
            // well.
            if (records.value.isEmpty()) error.value = "No authorized store is available for pricing."
        } catch (failure: Exception) {
            // Cancellation is rethrown so that a restarted or abandoned effect is not shown as an
            // error.
            if (failure is CancellationException) throw failure
            error.value = failure.message
        } finally {
            // busy is cleared even when the call fails, which re-enables the controls and allows
            // Retry.
            busy.value = false
        }
    }
    CustomerModal(
        "Store pricing · ${customerText(sku, "skuCode")}",
        busy.value,
        close,
        footer = {
            ProductStorePricingContent(
                canSave, scope, vm, sku, saved, error, busy, rows, enabled, maximum, storeId,
            )()
        },
    ) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (records.value.isEmpty() && !busy.value) {
            // Incrementing the counter changes the effect key, and that runs the load again.
            TextButton({ reload.intValue++ }) { Text("Retry") }
        }
        CustomerChoice(
            "Store", storeId.value, records.value.map {
                it.getString("storeId") to "${customerText(it, "storeName")} · ${customerText(it, "storeCode")}"
            }, !busy.value,
        ) { chosen -> records.value.find { it.getString("storeId") == chosen }?.let { selectStore(rows, storeId, enabled, maximum, it) } }
        CustomerCheck("Enabled for this store", enabled.value, !busy.value && canSave) { enabled.value = it }
        Text("Disabled SKUs are hidden from POS search and barcode scans in this store.", style = MaterialTheme.typography.bodySmall)
        Entry("Maximum sale quantity per invoice", maximum.value, { maximum.value = it }, enabled = !busy.value && canSave)
        Text("Leave blank for unlimited. This limit is separate from promotion limits.", style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        Text("MRP price tiers", style = MaterialTheme.typography.titleLarge)
        // The loop walks a copy, so a tier panel changing rows does not alter the list being
        // iterated.
        rows.toList().forEachIndexed { index, tier ->
            Panel {
                ProductStorePricingTierContent(tier, index, canSave, rows, busy)
            }
        }
        if (canSave) {
            // A new tier starts with a blank MRP and a discount of "0".
            OutlinedButton({ rows.add("" to "0") }, enabled = !busy.value) {
                Text("Add tier")
            }
        }
    }
}

/**
 * selectStore fills the form from one store record. It throws if storeId is missing, while a
 * missing enabled value becomes false and missing tiers give an empty list.
 */
private fun selectStore(
    rows: MutableList<Pair<String, String>>,
    storeId: MutableState<String>,
    enabled: MutableState<Boolean>,
    maximum: MutableState<String>,
    value: JSONObject,
) {
    storeId.value = value.getString("storeId")
    enabled.value = value.optBoolean("enabled")
    maximum.value = customerText(value, "maximumSaleQuantity")
    rows.clear()
    // Each tier becomes a string pair of MRP and discount percent, which is the shape the tier
    // panels edit.
    rows += value.optJSONArray("tiers")?.objects().orEmpty().map {
        customerText(it, "mrp") to customerText(it, "discountPercent")
    }
}

// Footer of the select dialog: an optional field can be cleared.
@Composable
private fun ProductSelectSearch(required: Boolean, change: (String) -> Unit, open: MutableState<Boolean>) {
    // Clear sends an empty id, which ProductSelect then shows as "Select …".
    if (!required) TextButton({ change(""); open.value = false }) { Text("Clear") }
    TextButton({ open.value = false }) { Text("Close") }
}

// The rows matching the typed text; with onPick, the typed text can also be added as a new record.
@Composable
private fun ProductSelectOptions(
    rows: List<JSONObject>,
    onPick: ((String) -> Unit)?,
    query: MutableState<String>,
    change: (String) -> Unit,
    open: MutableState<Boolean>,
) {
    Entry("Search", query.value, { query.value = it })
    val text = query.value.trim()
    // The search matches the name and the code joined by a space, ignoring case, and a blank
    // search lists every row. For example, "kg" matches a row named "Kilogram" with code "KG".
    rows.filter { text.isBlank() || "${customerText(it, "name")} ${customerText(it, "code")}".contains(text, ignoreCase = true) }.forEach { row ->
        TextButton({ change(customerText(row, "id")); open.value = false }, Modifier.fillMaxWidth()) {
            Text("${customerText(row, "name")} · ${customerText(row, "code")}", Modifier.fillMaxWidth())
        }
    }
    if (onPick != null) {
        // onPick receives the trimmed search text, which may be blank.
        OutlinedButton({ onPick(text); open.value = false }, Modifier.fillMaxWidth()) { Text(if (text.isBlank()) "Add new" else "Add \"$text\"") }
    }
}
