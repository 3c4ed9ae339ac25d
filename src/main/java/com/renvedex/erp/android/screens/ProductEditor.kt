package com.renvedex.erp.android.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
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
    var currentProduct by remember { mutableStateOf(product) }
    var name by remember { mutableStateOf(product?.customerText("productName").orEmpty()) }
    var description by remember { mutableStateOf(product?.customerText("description").orEmpty()) }
    var categoryId by remember { mutableStateOf(product?.optJSONObject("category")?.customerText("id").orEmpty()) }
    var brandId by remember { mutableStateOf(product?.optJSONObject("brand")?.customerText("id").orEmpty()) }
    var manufacturerId by remember { mutableStateOf(product?.optJSONObject("manufacturer")?.customerText("id").orEmpty()) }
    val supplierIds = remember { mutableStateListOf<String>().apply { addAll(product?.optJSONArray("suppliers")?.objects().orEmpty().map { it.getString("id") }) } }
    val skuFields = remember { mutableStateMapOf<String, Any?>().apply { putAll(skuValues(null)) } }
    val permissions = vm.identity?.permissions.orEmpty()
    val canSave =
        if (product == null) permissions.contains("PRODUCT_CREATE") else permissions.contains("PRODUCT_UPDATE")
    val canReference =
        permissions.contains("PRODUCT_UPDATE") ||
            permissions.contains("PRODUCT_REFERENCE_MANAGE")

    var references by remember { mutableStateOf<Map<String, List<JSONObject>>>(emptyMap()) }
    var referencesBusy by remember { mutableStateOf(true) }
    var referencesError by remember { mutableStateOf<String?>(null) }
    var referencesRefresh by remember { mutableIntStateOf(0) }

    val scope = rememberCoroutineScope()
    var showSkuDialog by remember { mutableStateOf(false) }
    var selectedSku by remember { mutableStateOf<JSONObject?>(null) }
    var storePricingSku by remember { mutableStateOf<JSONObject?>(null) }
    var skuToToggle by remember { mutableStateOf<JSONObject?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saveNotice by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(referencesRefresh) {
        referencesBusy = true
        referencesError = null
        try {
            references =
                coroutineScope {
                    val paths =
                        listOf(
                            "categories" to
                                "/api/v1/inventory/product-categories?sort=name&active=true",
                            "brands" to "/api/v1/inventory/brands?sort=name&active=true",
                            "manufacturers" to
                                "/api/v1/inventory/manufacturers?sort=name&active=true",
                            "units" to
                                "/api/v1/inventory/units-of-measure?sort=name&active=true",
                            "tax-profiles" to
                                "/api/v1/crm/tax-profiles?sort=customerName&active=true",
                            "suppliers" to
                                "/api/v1/crm/customers?roleType=SUPPLIER&sort=customerName&active=true",
                        ).map { async { it.first to records(vm.api(it.second)) } }
                    // All six lists are fetched in parallel inside one coroutineScope. If any
                    // request fails, the others are cancelled, and references keeps its previous
                    // value instead of getting a partial map.
                    paths.awaitAll().toMap()
                }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition or bumping referencesRefresh
            // stops this load without being reported as a reference error.
            throw error
        } catch (error: Exception) {
            referencesError = error.message
        } finally {
            // Save and every picker stay disabled while this flag is true. It starts true, so
            // nothing can be saved before the first load finishes.
            referencesBusy = false
        }
    }

    var galleryImages by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var galleryNotice by remember { mutableStateOf<String?>(null) }
    var imageError by remember { mutableStateOf<String?>(null) }
    var imageRefresh by remember { mutableIntStateOf(0) }
    var galleryBusy by remember { mutableStateOf(false) }
    val pendingUris = remember { mutableStateListOf<Uri>() }
    var showWebImages by remember { mutableStateOf(false) }
    var imageToRemove by remember { mutableStateOf<JSONObject?>(null) }
    var pendingReference by remember { mutableStateOf<Pair<String, String>?>(null) }

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
            uris ->
            if (uris.size + pendingUris.size + galleryImages.size > 8) {
                galleryNotice = "A product can have up to 8 images."
            } else {
                // Picking a URI that is already waiting adds nothing, so one file is never queued
                // twice.
                pendingUris.addAll(uris.filterNot { it in pendingUris })
            }
        }

    // The key includes the product id, so the gallery loads once a new product gets its id from
    // its first save. imageRefresh forces a reload after images change.
    LaunchedEffect(currentProduct?.customerText("id"), imageRefresh) {
        // A product that has not been saved has no id, so there is no gallery to fetch and the
        // busy and error flags stay as they are.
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

    CustomerModal(
        if (product == null) "Add product" else product.customerText("productName"),
        saving,
        close,
        {
            ErrorNotice(galleryNotice)
            Button(
                {
                    scope.launch {
                        saving = true
                        galleryNotice = null
                        try {
                            // This is decided from currentProduct, not product. After the first
                            // successful save, later saves become PUTs to the created id instead
                            // of creating duplicates.
                            val creating = currentProduct == null
                            val path =
                                currentProduct?.let { "/api/v1/inventory/products/${encode(it.getString("id"))}" }
                                    ?: "/api/v1/inventory/products"
                            val body =
                                productBody(
                                    name,
                                    description,
                                    categoryId,
                                    brandId,
                                    manufacturerId,
                                    supplierIds.toList(),
                                    skuFields,
                                )
                            val result = vm.json(path, if (creating) "POST" else "PUT", body)
                            // The response may wrap the product in a "product" field or be the
                            // product itself. Both forms are accepted.
                            val updated = result.optJSONObject("product") ?: result
                            currentProduct = updated
                            // Reloading the gallery after a save picks up images for a product
                            // that only now has an id.
                            imageRefresh++
                            saved(updated, creating, if (creating) "Product created." else "Product saved.")
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            galleryNotice = error.message
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = canSave && !saving && !referencesBusy,
            ) {
                if (saving) BusyLabel("Saving") else Text("Save")
            }
        },
    ) {
        Entry("Product name", name, { name = it.take(180) }, enabled = !saving)
        CustomerPicker(
            "Category",
            "categories",
            categoryId,
            { categoryId = it },
            references,
            referencesBusy,
            referencesError,
            {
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
                brandId = it
                // Picking a brand replaces the manufacturer with that brand's manufacturerId. A
                // brand without one, or an id missing from the loaded list, clears the
                // manufacturer.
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
        // SKU fields only appear while creating. They are sent in the body of the first save, and
        // for existing products SKUs are edited one at a time through the SKU dialog.
        if (product == null) {
            CustomerText("SKU fields", Modifier.padding(top = 12.dp), CustomerInk, 15, 900)
            ProductSkuFields(skuFields, { saving || referencesBusy })
        } else {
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
            Entry("Description", description, { description = it.take(3000) }, enabled = !saving, lines = 4)
        }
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
            onShowSkuScanner = {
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
        )
    }

    if (showSkuDialog) {
        ProductSkuDialog(
            model = vm,
            productId = currentProduct!!.getString("id"),
            initial = selectedSku,
            units = references["units"].orEmpty(),
            taxProfiles = references["tax-profiles"].orEmpty(),
            close = { showSkuDialog = false },
            onSaved = { updated ->
                currentProduct =
                    currentProduct?.withSku(updated)
                showSkuDialog = false
                saveNotice = "SKU saved."
            },
        )
    }
    storePricingSku?.let { sku ->
        ProductStorePricing(vm, sku, { storePricingSku = null }) {
            storePricingSku = null
            saveNotice = "Store pricing saved."
        }
    }
    skuToToggle?.let { sku ->
        val active = sku.optBoolean("active")
        ProductConfirm(
            model = vm,
            title = if (active) "Deactivate SKU" else "Reactivate SKU",
            message = if (active) "Historical transactions will remain available." else "Existing store assortment and barcode settings remain unchanged.",
            path =
                "/api/v1/inventory/products/${encode(currentProduct!!.getString("id"))}/skus/${encode(sku.getString("id"))}${
                    if (active) "" else "/reactivate"
                }",
            method = if (active) "DELETE" else "POST",
            returnsBody = !active,
            close = { skuToToggle = null },
            done = { result ->
                // Reactivation returns the updated SKU; deactivation is applied locally.
                val updated =
                    if (active) {
                        // Deactivation returns no body, so the SKU is deep-copied through its JSON
                        // text and flagged inactive here; editing the original object in place
                        // would also change the copy held in the product's "skus" array.
                        JSONObject(sku.toString()).put("active", false)
                    } else {
                        // Reactivation is sent with returnsBody = true, so the result is the
                        // server's SKU object and replaces the local copy by id.
                        result as JSONObject
                    }
                currentProduct = currentProduct?.withSku(updated)
                skuToToggle = null
                saveNotice =
                    if (active) "SKU deactivated." else "SKU reactivated. Review store assortment and barcode mappings before selling."
            },
        )
    }
    // After a removal the gallery is refetched instead of dropping the image locally, so the
    // server's list stays the source.
    imageToRemove?.let { image ->
        ProductConfirm(
            model = vm,
            title = "Remove image",
            message = "Remove this image from the product gallery?",
            path = "/api/v1/inventory/images/${encode(image.getString("id"))}",
            method = "DELETE",
            returnsBody = false,
            close = { imageToRemove = null },
            done = {
                imageToRemove = null
                imageRefresh++
            },
        )
    }

    if (showWebImages) {
        ProductWebImages(
            model = vm,
            productId = currentProduct!!.getString("id"),
            query = name,
            remaining = 8 - galleryImages.size - pendingUris.size,
            close = { showWebImages = false },
            done = {
                showWebImages = false
                imageRefresh++
            },
        )
    }

    pendingReference?.let { (type, initialName) ->
        ProductReferenceCreate(
            model = vm,
            type = type,
            initialName = initialName,
            close = { pendingReference = null },
            saved = { created ->
                references = references + (type to (references[type].orEmpty() + created))
                if (type == "brands") {
                    // A new brand is selected at once and brings its manufacturerId along, the
                    // same as choosing it in the picker.
                    brandId = created.getString("id")
                    manufacturerId = created.customerText("manufacturerId")
                } else {
                    // Every type other than "brands" is treated as a manufacturer here, including
                    // "categories", so a new category sets manufacturerId and not categoryId.
                    manufacturerId = created.getString("id")
                }
                pendingReference = null
            },
        )
    }
}

// Replaces the SKU with the same id, or appends it when it is new.
private fun JSONObject.withSku(sku: JSONObject): JSONObject {
    val current = optJSONArray("skus")?.objects().orEmpty()
    // The product is copied through its JSON text, so callers get a new object and Compose sees a
    // changed state value instead of a mutated one.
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
                scope.launch {
                    busy = true
                    error = null
                    try {
                        val normalized = name.trim()
                        // Whitespace-only names are rejected before any request. The message
                        // thrown here is shown through error like a server failure.
                        if (normalized.isEmpty()) kotlin.error("Name is required.")
                        val created =
                            model.json(
                                "/api/v1/inventory/$type",
                                "POST",
                                mapOf("name" to normalized),
                            )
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
        title = { Text(if (type == "brands") "Add brand" else "Add manufacturer") },
        text = {
            Column {
                // Names are capped at 120 characters as they are typed. Product names are capped
                // at 180 and descriptions at 3000.
                Entry("Name", name, { name = it.take(120) }, enabled = !busy)
                ErrorNotice(error)
            }
        },
    )
}
