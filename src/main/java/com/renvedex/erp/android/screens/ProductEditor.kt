/*
 * Builds the Compose screen that creates a product (when `product` is null) or edits an existing
 * one, holding every form value in remembered state. Two LaunchedEffects load data, each keyed on
 * a refresh counter: one loads six reference lists in parallel, and the other loads the gallery
 * images of the current product. Incrementing a counter reruns its load. The Save button hands the
 * remembered state holders themselves to saveProduct, so the save reads and writes the same state
 * that the fields show. ProductEditorActions draws the image and SKU sections, while ProductEditor
 * owns the dialogs they open; each dialog is shown while its nullable or boolean state is set and
 * closes by clearing it. withSku keeps the local product copy in step after SKU changes.
 */
package com.renvedex.erp.android.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.RetailInk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ProductEditor(
    vm: ErpViewModel,
    product: JSONObject?,
    close: () -> Unit,
    saved: (JSONObject, Boolean, String) -> Unit,
) {
    // Starts as `product` but can be replaced later: saveProduct receives this holder, and the SKU
    // dialogs swap in updated copies. Image loading and the SKU section key off this value, not
    // the `product` parameter.
    val currentProductState = remember { mutableStateOf(product) }
    var currentProduct by currentProductState
    // remember has no key here, so each field is read from `product` once, on first composition. A
    // different `product` argument passed later does not reset what the user sees.
    val nameState = remember { mutableStateOf(product?.customerText("productName").orEmpty()) }
    var name by nameState
    val descriptionState = remember { mutableStateOf(product?.customerText("description").orEmpty()) }
    var description by descriptionState
    val categoryIdState = remember { mutableStateOf(product?.optJSONObject("category")?.customerText("id").orEmpty()) }
    var categoryId by categoryIdState
    val brandIdState = remember { mutableStateOf(product?.optJSONObject("brand")?.customerText("id").orEmpty()) }
    var brandId by brandIdState
    val manufacturerIdState = remember { mutableStateOf(product?.optJSONObject("manufacturer")?.customerText("id").orEmpty()) }
    var manufacturerId by manufacturerIdState
    // Seeded with the ids of the product's suppliers array, or empty when that array is absent.
    // getString throws if a supplier object has no "id".
    val supplierIds = remember { mutableStateListOf<String>().apply { addAll(product?.optJSONArray("suppliers")?.objects().orEmpty().map { it.getString("id") }) } }
    // Batch and expiry always start false, even for an existing product; they are only shown in
    // the create branch below.
    val batchState = remember { mutableStateOf(false) }
    var batch by batchState
    val expiryState = remember { mutableStateOf(false) }
    var expiry by expiryState
    val context = LocalContext.current
    // Edited by ProductSkuFields and read by saveProduct; seeded once from skuValues(null).
    val skuFields = remember { mutableStateMapOf<String, String>().apply { putAll(skuValues(null)) } }
    // When there is no identity the set is empty, so every permission check below fails and the
    // related buttons stay hidden or disabled.
    val permissions = vm.identity?.permissions.orEmpty()
    // Creating needs PRODUCT_CREATE and editing needs PRODUCT_UPDATE. Both checks use the original
    // `product`, not `currentProduct`.
    val canSave =
        if (product == null) permissions.contains("PRODUCT_CREATE") else permissions.contains("PRODUCT_UPDATE")
    val canReference =
        permissions.contains("PRODUCT_UPDATE") ||
            permissions.contains("PRODUCT_REFERENCE_MANAGE")

    // Keys are the short names used by the pickers ("categories", "brands", and so on). The map
    // stays empty until the first load succeeds.
    var references by remember { mutableStateOf<Map<String, List<JSONObject>>>(emptyMap()) }
    // Starts true, so Save and the pickers stay disabled until the first reference load finishes.
    val referencesBusyState = remember { mutableStateOf(true) }
    var referencesBusy by referencesBusyState
    val referencesErrorState = remember { mutableStateOf<String?>(null) }
    var referencesError by referencesErrorState
    // Every retry closure calls vm.retry() and then increments this counter, which restarts the
    // reference LaunchedEffect below.
    var referencesRefresh by remember { mutableIntStateOf(0) }

    val scope = rememberCoroutineScope()
    val showSkuDialogState = remember { mutableStateOf(false) }
    var showSkuDialog by showSkuDialogState
    val selectedSkuState = remember { mutableStateOf<JSONObject?>(null) }
    var selectedSku by selectedSkuState
    val storePricingSkuState = remember { mutableStateOf<JSONObject?>(null) }
    var storePricingSku by storePricingSkuState
    val skuToToggleState = remember { mutableStateOf<JSONObject?>(null) }
    var skuToToggle by skuToToggleState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    var saveNotice by remember { mutableStateOf<String?>(null) }

    // Keyed only on the counter, so it runs on first composition and again after each retry.
    LaunchedEffect(referencesRefresh) {
        referencesBusy = true
        referencesError = null
        try {
            references =
                coroutineScope {
                    val loads =
                        listOf(
                            "categories" to
                                "/api/v1/inventory/product-categories?sort=name&active=true",
                            "brands" to "/api/v1/inventory/brands?sort=name&active=true",
                            "manufacturers" to
                                "/api/v1/inventory/manufacturers?sort=name&active=true",
                            "units" to
                                "/api/v1/inventory/units-of-measure?sort=name&active=true",
                            "tax-profiles" to
                                "/api/v1/inventory/tax-profiles?sort=name&active=true",
                            "suppliers" to
                                "/api/v1/inventory/suppliers?sort=name&active=true",
                        ).map { async { it.first to records(vm.api(it.second)) } }
                    // awaitAll returns results in request order, and toMap turns the key/list
                    // pairs into the map the pickers read.
                    loads.awaitAll().toMap()
                }
        } catch (error: CancellationException) {
            // Must come before the generic catch because CancellationException is an Exception.
            // Rethrowing lets a restart or leaving composition cancel quietly instead of showing
            // an error.
            throw error
        } catch (error: Exception) {
            referencesError = error.message
        } finally {
            // Runs on success, failure and cancellation, so the busy flag cannot stay stuck on.
            referencesBusy = false
        }
    }

    var galleryImages by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val galleryNoticeState = remember { mutableStateOf<String?>(null) }
    var galleryNotice by galleryNoticeState
    val imageErrorState = remember { mutableStateOf<String?>(null) }
    var imageError by imageErrorState
    val imageRefreshState = remember { mutableIntStateOf(0) }
    var imageRefresh by imageRefreshState
    var galleryBusy by remember { mutableStateOf(false) }
    // Local files picked but not uploaded yet. They count toward the image limit and are passed to
    // saveProduct.
    val pendingUris = remember { mutableStateListOf<Uri>() }
    var showWebImages by remember { mutableStateOf(false) }
    val imageToRemoveState = remember { mutableStateOf<JSONObject?>(null) }
    var imageToRemove by imageToRemoveState
    // Pair of (reference key, initial name). While it is non-null, ProductReferenceCreate is
    // shown.
    var pendingReference by remember { mutableStateOf<Pair<String, String>?>(null) }

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
            uris ->
            if (uris.size + pendingUris.size + galleryImages.size > 8) {
                galleryNotice = "A product can have up to 8 images."
            } else {
                // Skips URIs already pending, so picking the same file twice does not queue it
                // twice.
                pendingUris.addAll(uris.filterNot { it in pendingUris })
            }
        }

    // Reruns when the product gets an id (after its first save) or when imageRefresh is
    // incremented by a removal, a web image or a retry.
    LaunchedEffect(currentProduct?.customerText("id"), imageRefresh) {
        // A product without an id has no gallery yet. The effect returns before touching
        // galleryBusy, so the list stays as it was.
        val productId = currentProduct?.customerText("id") ?: return@LaunchedEffect
        galleryBusy = true
        imageError = null
        try {
            galleryImages =
                records(
                    vm.api(
                        "/api/v1/inventory/images/product/${encode(productId)}",
                    ),
                )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            imageError = error.message
        } finally {
            galleryBusy = false
        }
    }

    // The title uses the original `product` name, so it does not follow edits to the name field.
    CustomerModal(
        if (product == null) "Add product" else product.customerText("productName"),
        saving,
        close,
        {
          // A column, so the full-width notice sits above the button instead of pushing it out of
          // the footer row.
          Column(horizontalAlignment = Alignment.End) {
            // Shows notices such as the eight-image limit above the Save button.
            ErrorNotice(galleryNotice)
            Button(
                {
                    // Set before the coroutine starts so the button and fields disable at once.
                    // The same holder goes to saveProduct as savingState.
                    saving = true
                    galleryNotice = null
                    // SaveProduct.kt checks the fields, sends POST then PUT after the first save,
                    // and uploads the selected images.
                    scope.launch {
                        // Receives the state holders rather than their values, so it reads the
                        // fields as they are when it runs and can update currentProduct,
                        // galleryNotice, imageRefresh and saving.
                        saveProduct(
                            supplierIds, skuFields, pendingUris, vm, saved, product, nameState, brandIdState,
                            manufacturerIdState, descriptionState, categoryIdState, currentProductState,
                            batchState, expiryState, context, galleryNoticeState, imageRefreshState, savingState,
                        )
                    }
                },
                enabled = canSave && !saving && !referencesBusy,
            ) {
                // BusyLabel appends an ellipsis to the word.
                if (saving) BusyLabel("Saving") else Text("Save")
            }
          }
        },
    ) {
        // Input longer than 180 characters is cut off rather than refused.
        Entry("Product name", name, { name = it.take(180) }, enabled = !saving)
        // The create callback opens ProductReferenceCreate with the typed text. The Add option
        // appears only with PRODUCT_CATEGORY_MANAGE.
        CustomerPicker(
            "Category",
            "categories",
            categoryId,
            { categoryId = it },
            references,
            referencesBusy,
            referencesError,
            {
                // Clears the view model's error state first, then restarts the reference load.
                vm.retry()
                referencesRefresh++
            },
            { pendingReference = "categories" to it },
            !saving && !referencesBusy,
            permissions.contains("PRODUCT_CATEGORY_MANAGE"),
        )
        CustomerPicker(
            "Brand",
            "brands",
            brandId,
            {
                // Choosing a brand also overwrites the manufacturer with the brand's
                // manufacturerId. If the brand row is not found or has no manufacturerId, the
                // manufacturer becomes "" and any earlier manual pick is lost.
                brandId = it
                manufacturerId =
                    references["brands"].orEmpty().firstOrNull {
                        row -> row.customerText("id") == it
                    }?.customerText("manufacturerId").orEmpty()
            },
            references,
            referencesBusy,
            referencesError,
            {
                vm.retry()
                referencesRefresh++
            },
            { pendingReference = "brands" to it },
            !saving && !referencesBusy,
            permissions.contains("PRODUCT_BRAND_MANAGE"),
        )
        // A manufacturer picked here lasts until the next brand change overwrites it.
        CustomerPicker(
            "Manufacturer",
            "manufacturers",
            manufacturerId,
            { manufacturerId = it },
            references,
            referencesBusy,
            referencesError,
            {
                vm.retry()
                referencesRefresh++
            },
            { pendingReference = "manufacturers" to it },
            !saving && !referencesBusy,
            permissions.contains("PRODUCT_MANUFACTURER_MANAGE"),
        )
        // Branches on the original `product`. A new product gets SKU fields and no description or
        // suppliers; an existing one gets suppliers and a description.
        if (product == null) {
            CustomerText("SKU fields", Modifier.padding(top = 12.dp), CustomerInk, 15, 900)
            // Unit and tax-profile lists come from the loaded references and are empty until that
            // load succeeds.
            ProductSkuFields(
                skuFields, batch, expiry, references["units"].orEmpty(), references["tax-profiles"].orEmpty(),
                !(saving || referencesBusy), { batch = it }, { expiry = it },
            )
        } else {
            // Only existing products get the supplier list; picks go straight into supplierIds.
            ProductSupplierPicker(
                supplierIds,
                references["suppliers"].orEmpty(),
                referencesBusy,
                referencesError,
                {
                    vm.retry()
                    referencesRefresh++
                },
                !saving && !referencesBusy,
            )
            // Description is capped at 3000 characters and shown as four lines.
            Entry("Description", description, { description = it.take(3000) }, enabled = !saving, lines = 4)
        }
        // Receives plain values for drawing and state holders for nested columns. Its callbacks
        // only set ProductEditor state, which opens the dialogs below.
        ProductEditorActions(
            canSave = canSave,
            supplierIds = supplierIds,
            canReference = canReference,
            launcher = launcher,
            pendingUris = pendingUris,
            skuFields = skuFields,
            permissions = permissions,
            referencesBusy = referencesBusy,
            referencesError = referencesError,
            saveNotice = saveNotice,
            onRetryReferences = {
                vm.retry()
                referencesRefresh++
            },
            currentProduct = currentProduct,
            name = name,
            references = references,
            brandId = brandId,
            imageError = imageError,
            galleryBusy = galleryBusy,
            onRetryImages = { imageRefresh++ },
            galleryImages = galleryImages,
            showWebImages = showWebImages,
            model = vm,
            scope = scope,
            selectedSku = selectedSku,
            showSkuDialog = showSkuDialog,
            onShowStorePricing = { sku -> storePricingSku = sku },
            onAddSku = {
                selectedSku = null
                showSkuDialog = true
            },
            onShowAddLocalImages = { launcher.launch(arrayOf("image/*")) },
            onShowWebImages = { showWebImages = true },
            onSetSelectedSku = { sku ->
                selectedSku = sku
                showSkuDialog = true
            },
            onSetSkuToToggle = { sku -> if (sku == null) skuToToggle = null else skuToToggle = sku },
            onRemoveImage = { image -> imageToRemove = image },
            saving = saving,
            onShowCreateProductScanner = { showSkuDialog = true },
            onShowCreateCategory = { pendingReference = "categories" to name },
            onShowCreateBrand = { pendingReference = "brands" to name },
            onShowCreateManufacturer = { pendingReference = "manufacturers" to name },
            product = product,
            imageRefresh = imageRefreshState,
            imageToRemove = imageToRemoveState,
            busy = savingState,
            imageErrorState = imageErrorState,
            storePricingSku = storePricingSkuState,
            selectedSkuState = selectedSkuState,
            showSkuDialogState = showSkuDialogState,
            referencesBusyState = referencesBusyState,
            referencesErrorState = referencesErrorState,
            skuToToggle = skuToToggleState,
        )
    }

    // SKUs of a product that has not been saved yet travel in its first save, so the dialog needs
    // a saved product.
    if (showSkuDialog && currentProduct != null) {
        // Its saved callback merges the returned SKU into currentProduct with withSku, so the SKU
        // list updates without a reload. The non-null check just above covers the `!!`.
        ProductSkuDialog(
            vm = vm,
            productId = currentProduct!!.getString("id"),
            sku = selectedSku,
            units = references["units"].orEmpty(),
            taxes = references["tax-profiles"].orEmpty(),
            close = { showSkuDialog = false },
            saved = { updated ->
                currentProduct =
                    currentProduct?.withSku(updated)
                showSkuDialog = false
                saveNotice = "SKU saved."
            },
        )
    }
    // Both cancel and done clear storePricingSku, which closes the dialog. Only done sets the
    // notice.
    storePricingSku?.let { sku ->
        ProductStorePricing(vm, sku, { storePricingSku = null }) {
            storePricingSku = null
            saveNotice = "Store pricing saved."
        }
    }
    // optBoolean returns false when "active" is missing, so such a SKU takes the reactivate path.
    // For example, an active SKU sends DELETE …/skus/{id}, while an inactive one sends POST
    // …/skus/{id}/reactivate.
    skuToToggle?.let { sku ->
        val active = sku.optBoolean("active")
        // currentProduct is non-null here because SKU rows, and so skuToToggle, only appear when
        // currentProduct is set.
        ProductConfirm(
            vm = vm,
            title = if (active) "Deactivate SKU" else "Reactivate SKU",
            message = if (active) "Historical transactions will remain available." else "Existing store assortment and barcode settings remain unchanged.",
            path =
                "/api/v1/inventory/products/${encode(currentProduct!!.getString("id"))}/skus/${encode(sku.getString("id"))}${
                    if (active) "" else "/reactivate"
                }",
            method = if (active) "DELETE" else "POST",
            needsReason = false,
            close = { skuToToggle = null },
            done = { result ->
                // Reactivation returns the updated SKU; deactivation is applied locally.
                val updated =
                    if (active) {
                        // Rebuilt from its string so the SKU object held in currentProduct is not
                        // changed in place.
                        JSONObject(sku.toString()).put("active", false)
                    } else {
                        // Reactivation answers with the server's SKU object, which replaces the
                        // local copy by id.
                        result as JSONObject
                    }
                currentProduct = currentProduct?.withSku(updated)
                skuToToggle = null
                saveNotice =
                    if (active) "SKU deactivated." else "SKU reactivated. Review store assortment and barcode mappings before selling."
            },
        )
    }
    // After deletion, the gallery is reloaded from the server instead of being filtered locally.
    imageToRemove?.let { image ->
        ProductConfirm(
            vm = vm,
            title = "Remove image",
            message = "Remove this image from the product gallery?",
            path = "/api/v1/inventory/images/${encode(image.getString("id"))}",
            method = "DELETE",
            needsReason = false,
            close = { imageToRemove = null },
            done = {
                imageToRemove = null
                imageRefresh++
            },
        )
    }

    // Needs a saved product because the images attach to its id.
    if (showWebImages && currentProduct != null) {
        // `remaining` is what is left of the eight slots. For example, 5 saved + 1 pending gives
        // 2.
        ProductWebImages(
            vm = vm,
            productId = currentProduct!!.getString("id"),
            name = name,
            remaining = 8 - galleryImages.size - pendingUris.size,
            close = { showWebImages = false },
            done = {
                showWebImages = false
                imageRefresh++
            },
        )
    }

    // On success, the created row is appended to its list so the picker shows it without a reload,
    // and its id is selected.
    pendingReference?.let { (type, initialName) ->
        ProductReferenceCreate(
            model = vm,
            type = type,
            initialName = initialName,
            close = { pendingReference = null },
            saved = { created ->
                references = references + (type to (references[type].orEmpty() + created))
                if (type == "brands") {
                    // A new brand also sets the manufacturer from its manufacturerId, mirroring
                    // the brand picker's change handler.
                    brandId = created.getString("id")
                    manufacturerId = created.customerText("manufacturerId")
                } else if (type == "categories") {
                    categoryId = created.getString("id")
                } else {
                    // Every type other than brands and categories is treated as a manufacturer
                    // here.
                    manufacturerId = created.getString("id")
                }
                pendingReference = null
            },
        )
    }
}

// Replaces the SKU with the same id, or appends it when it is new.
private fun JSONObject.withSku(sku: JSONObject): JSONObject {
    // A missing skus array counts as empty. The copy is rebuilt from a string, so the caller's
    // object is left unchanged, and assigning the new object to state triggers recomposition.
    val current = optJSONArray("skus")?.objects().orEmpty()
    val copy = JSONObject(toString())
    copy.put(
        "skus",
        JSONArray(if (current.any { it.getString("id") == sku.getString("id") }) {
            current.map { if (it.getString("id") == sku.getString("id")) sku else it }
        } else {
            current + sku
        }),
    )
    return copy
}

/**
 * Dialog that creates one reference row by name. `type` is used both as the last path segment of
 * the POST and to choose the title.
 */
@Composable
private fun ProductReferenceCreate(
    model: ErpViewModel,
    type: String,
    initialName: String,
    close: () -> Unit,
    saved: (JSONObject) -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            Button({
                // busy is set inside the coroutine, and it disables both buttons and blocks
                // dismissal until the request ends.
                scope.launch {
                    busy = true
                    error = null
                    try {
                        // Whitespace is trimmed before both the empty check and the request.
                        val normalized = name.trim()
                        // Written as kotlin.error because the local `error` state shadows it. The
                        // IllegalStateException it throws is caught below and its message is
                        // shown.
                        if (normalized.isEmpty()) kotlin.error("Name is required.")
                        val created =
                            model.json(
                                "/api/v1/inventory/$type",
                                "POST",
                                mapOf("name" to normalized),
                            )
                        // Called only on success. The caller then clears pendingReference, which
                        // removes this dialog; finally still resets busy.
                        saved(created)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failed: Exception) {
                        error = failed.message
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy) {
                if (busy) BusyLabel("Saving") else Text("Save")
            }
        },
        dismissButton = { TextButton(close, enabled = !busy) { CancelLabel() } },
        title = { Text(when (type) { "brands" -> "Add brand"; "categories" -> "Add category"; else -> "Add manufacturer" }) },
        text = {
            Column {
                // Names are capped at 120 characters.
                Entry("Name", name, { name = it.take(120) }, enabled = !busy)
                ErrorNotice(error)
            }
        },
    )
}

/**
 * Same ink as RetailInk, under the name this file's helpers use.
 */
internal val CustomerInk = RetailInk

/**
 * weight is passed straight to FontWeight, which accepts 1 to 1000 (the SKU heading uses 900).
 */
@Composable
internal fun CustomerText(text: String, modifier: Modifier, color: Color, size: Int, weight: Int) =
    Text(text, modifier, color = color, fontSize = size.sp, fontWeight = FontWeight(weight))

@Composable
internal fun BusyLabel(text: String) = Text("$text…")

@Composable
internal fun CancelLabel() = Text("Cancel")

// A reference list picker: the loaded rows of one kind, a retry when they failed, and "Add" when
// the user may create that kind.
@Composable
private fun CustomerPicker(
    label: String,
    key: String,
    value: String,
    change: (String) -> Unit,
    references: Map<String, List<JSONObject>>,
    busy: Boolean,
    error: String?,
    retry: () -> Unit,
    create: (String) -> Unit,
    enabled: Boolean,
    canCreate: Boolean,
) {
    // Passing null for onPick when canCreate is false keeps ProductSelect from offering creation.
    ProductSelect(label, value, references[key].orEmpty(), enabled, onPick = if (canCreate) create else null, change = change)
    // Retry appears only after a failed load that is no longer running.
    if (error != null && !busy) TextButton(retry) { Text("Retry") }
}

@Composable
private fun ProductSupplierPicker(
    supplierIds: SnapshotStateList<String>,
    suppliers: List<JSONObject>,
    busy: Boolean,
    error: String?,
    retry: () -> Unit,
    enabled: Boolean,
) {
    // The select always shows a blank value and works as an "add" control. A pick is ignored if it
    // is already chosen or if 100 suppliers are selected.
    ProductSelect("Suppliers / vendors", "", suppliers, enabled) { if (it !in supplierIds && supplierIds.size < 100) supplierIds.add(it) }
    if (error != null && !busy) TextButton(retry) { Text("Retry") }
    // Iterates a copy so Remove can change supplierIds during this loop.
    supplierIds.toList().forEach { selected ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to a generic label when the id is not in the loaded list, for example
            // before the load succeeds or if the supplier is absent from the active=true results.
            Text(suppliers.firstOrNull { it.customerText("id") == selected }?.customerText("name") ?: "Selected supplier", Modifier.weight(1f))
            TextButton({ supplierIds.remove(selected) }, enabled = enabled) { Text("Remove") }
        }
    }
}

// Images and SKUs of the product in the editor; the dialogs they open belong to ProductEditor.
@Composable
private fun ProductEditorActions(
    canSave: Boolean,
    supplierIds: SnapshotStateList<String>,
    canReference: Boolean,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    pendingUris: SnapshotStateList<Uri>,
    skuFields: SnapshotStateMap<String, String>,
    permissions: Set<String>,
    referencesBusy: Boolean,
    referencesError: String?,
    saveNotice: String?,
    onRetryReferences: () -> Unit,
    currentProduct: JSONObject?,
    name: String,
    references: Map<String, List<JSONObject>>,
    brandId: String,
    imageError: String?,
    galleryBusy: Boolean,
    onRetryImages: () -> Unit,
    galleryImages: List<JSONObject>,
    showWebImages: Boolean,
    model: ErpViewModel,
    scope: CoroutineScope,
    selectedSku: JSONObject?,
    showSkuDialog: Boolean,
    onShowStorePricing: (JSONObject) -> Unit,
    onAddSku: () -> Unit,
    onShowAddLocalImages: () -> Unit,
    onShowWebImages: () -> Unit,
    onSetSelectedSku: (JSONObject) -> Unit,
    onSetSkuToToggle: (JSONObject?) -> Unit,
    onRemoveImage: (JSONObject) -> Unit,
    saving: Boolean,
    onShowCreateProductScanner: () -> Unit,
    onShowCreateCategory: () -> Unit,
    onShowCreateBrand: () -> Unit,
    onShowCreateManufacturer: () -> Unit,
    product: JSONObject?,
    imageRefresh: MutableIntState,
    imageToRemove: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    imageErrorState: MutableState<String?>,
    storePricingSku: MutableState<JSONObject?>,
    selectedSkuState: MutableState<JSONObject?>,
    showSkuDialogState: MutableState<Boolean>,
    referencesBusyState: MutableState<Boolean>,
    referencesErrorState: MutableState<String?>,
    skuToToggle: MutableState<JSONObject?>,
) {
    // Shows the last SKU, pricing or toggle notice set by the dialogs in ProductEditor.
    saveNotice?.let { Text(it) }
    HorizontalDivider()
    Text("Product images", style = MaterialTheme.typography.titleMedium)
    ErrorNotice(imageError)
    if (galleryBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Reload only increments imageRefresh; the gallery effect does the actual loading.
    if (imageError != null) TextButton(onRetryImages) { Text("Reload images") }
    if (canSave) {
        // Saved and waiting images share the limit of 8.
        val room = pendingUris.size + galleryImages.size < 8
        OutlinedButton(onShowAddLocalImages, enabled = !saving && !galleryBusy && room) { Text("Select images") }
        // Web images also need a saved product, unlike local files, which wait in pendingUris
        // until saving.
        OutlinedButton(onShowWebImages, enabled = !saving && !galleryBusy && currentProduct != null && room) { Text("Add web image") }
    }
    // Iterates a copy so removal is allowed mid-loop; after a removal, the numbering of later rows
    // shifts down.
    pendingUris.toList().forEachIndexed { index, uri ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Selected image ${index + 1}", Modifier.weight(1f))
            TextButton({ pendingUris.remove(uri) }, enabled = !saving) { Text("Remove") }
        }
    }
    // Each saved image gets a panel whose content ProductEditorImageColumn builds. It receives the
    // busy, imageRefresh, image error and removal holders so it can act on this screen's state.
    galleryImages.forEach { image ->
        Panel { ProductEditorImageColumn(model, image, canSave, scope, busy, imageRefresh, imageErrorState, imageToRemove)(this) }
    }
    if (currentProduct != null) {
        HorizontalDivider()
        Text("Sellable SKUs", style = MaterialTheme.typography.titleMedium)
        // Adding a SKU needs PRODUCT_UPDATE and a successful reference load, since the SKU dialog
        // uses the unit and tax-profile lists.
        if ("PRODUCT_UPDATE" in permissions) {
            OutlinedButton(onAddSku, enabled = !saving && !referencesBusy && referencesError == null) { Text("Add SKU") }
        }
        // Reads from currentProduct, so SKUs merged by withSku appear at once.
        currentProduct.optJSONArray("skus")?.objects().orEmpty().forEach { sku ->
            Panel {
                ProductEditorSkuColumn(
                    sku, permissions, storePricingSku, busy, selectedSkuState, showSkuDialogState,
                    referencesBusyState, referencesErrorState, skuToToggle,
                )(this)
            }
        }
    }
}
