/*
 * Draws the product editor's form as one column, reading from and writing back into state holders
 * supplied by the owner, so each edit here changes that shared state directly. The flow goes top
 * to bottom: load status, product identity and reference picks, suppliers, description, the image
 * gallery, then SKUs. Stored images and saved SKUs are drawn by ProductEditorImageColumn and
 * ProductEditorSkuColumn, which get the same busy, refresh and selection holders. The retry and
 * imageRefresh counters are only ever incremented here, so every reload press gives them a new
 * value.
 */
package com.renvedex.erp.android.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Panel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Content of the product editor modal; all state is owned by ProductEditor.
private class ProductEditorColumnContent(
    private val canEdit: Boolean,
    private val suppliers: SnapshotStateList<String>,
    private val canImages: Boolean,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val uploads: SnapshotStateList<Uri>,
    private val baseSku: SnapshotStateMap<String, String>,
    private val permissions: Set<String>,
    private val busy: MutableState<Boolean>,
    private val refsBusy: MutableState<Boolean>,
    private val refsError: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val retry: MutableIntState,
    private val product: MutableState<JSONObject?>,
    private val name: MutableState<String>,
    private val category: MutableState<String>,
    private val references: MutableState<Map<String, List<JSONObject>>>,
    private val brand: MutableState<String>,
    private val createReference: MutableState<Pair<String, String>>,
    private val manufacturer: MutableState<String>,
    private val initial: JSONObject?,
    private val description: MutableState<String>,
    private val imageError: MutableState<String?>,
    private val galleryBusy: MutableState<Boolean>,
    private val imageRefresh: MutableIntState,
    private val images: MutableState<List<JSONObject>>,
    private val webImages: MutableState<Boolean>,
    private val vm: ErpViewModel,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val removeImage: MutableState<JSONObject?>,
    private val batch: MutableState<Boolean>,
    private val expiry: MutableState<Boolean>,
    private val selectedSku: MutableState<JSONObject?>,
    private val skuEditor: MutableState<Boolean>,
    private val pricing: MutableState<JSONObject?>,
    private val lifecycle: MutableState<JSONObject?>,
) {
    // Because invoke is an operator on ColumnScope, a caller inside a Column runs it as
    // ProductEditorColumnContent(...)(this). The image and SKU columns below are called the same
    // way.
    @Composable
    operator fun ColumnScope.invoke() {
            // One bar covers both a save or load in progress (busy) and a reference fetch
            // (refsBusy).
            if (busy.value || refsBusy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            ErrorNotice(refsError.value)
            notice.value?.let { Text(it) }
            // The Reload button appears only while a reference error is set. It bumps retry by one
            // and is disabled during busy so a reload cannot overlap a save.
            refsError.value?.let {
                TextButton(
                    onClick = { retry.intValue += 1 },
                    enabled = !busy.value,
                ) { Text("Reload") }
            }
            // This field is read-only. With no saved product (product is null) it shows a
            // placeholder, because the code does not exist yet.
            Entry(
                "Product code",
                product.value?.customerText("productCode") ?: "Generated automatically",
                {},
                enabled = false,
            )
            // Each change is cut to 180 characters, so a pasted 200-character name keeps only its
            // first 180.
            Entry(
                "Product name", name.value, { name.value = it.take(180) },
                enabled = canEdit && !busy.value,
            )
            ProductSelect(
                "Category",
                category.value,
                references.value["categories"].orEmpty(),
                canEdit && !busy.value,
                true,
            ) { category.value = it }
            // onPick is passed only when the user may edit. It records ("brands", typed text) in
            // createReference, and read-only users get null.
            ProductSelect(
                "Brand",
                brand.value,
                references.value["brands"].orEmpty(),
                canEdit && !busy.value,
                onPick = if (canEdit) {
                    { createReference.value = "brands" to it }
                } else null,
            ) { selected ->
                brand.value = selected
                // Choosing a brand overwrites the manufacturer with that brand's manufacturerId.
                // If the brand is not in the list or has no manufacturerId, orEmpty clears the
                // manufacturer to "".
                manufacturer.value = references.value["brands"]
                    ?.firstOrNull { it.customerText("id") == selected }
                    ?.customerText("manufacturerId")
                    .orEmpty()
            }
            // The manufacturer can still be changed by hand after a brand pick replaced it.
            ProductSelect(
                "Manufacturer",
                manufacturer.value,
                references.value["manufacturers"].orEmpty(),
                canEdit && !busy.value,
                onPick = if (canEdit) {
                    { createReference.value = "manufacturers" to it }
                } else null,
            ) { manufacturer.value = it }
            // The value is always "", so this select only adds suppliers. A repeated id is
            // ignored, and nothing is added once 100 suppliers are listed.
            ProductSelect(
                "Suppliers / vendors",
                "",
                references.value["suppliers"].orEmpty(),
                canEdit && !busy.value,
            ) { selected ->
                if (selected !in suppliers && suppliers.size < 100) suppliers.add(selected)
            }
            // The loop walks a copy of the list. Each label falls back from the reference entry
            // ("name · code"), to the matching entry in the initial product's suppliers array, to
            // a fixed text.
            suppliers.toList().forEach { selected ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        references.value["suppliers"]
                            ?.firstOrNull { it.customerText("id") == selected }
                            ?.let { supplier -> "${supplier.customerText("name")} · ${supplier.customerText("code")}" }
                            ?: initial?.optJSONArray("suppliers")?.objects()
                                ?.firstOrNull { it.customerText("id") == selected }
                                ?.customerText("name")
                            ?: "Selected supplier",
                        modifier = Modifier.weight(1f),
                    )
                    // Only editors see Remove, which takes the supplier id out of the shared list.
                    if (canEdit) {
                        TextButton(
                            onClick = { suppliers.remove(selected) },
                            enabled = !busy.value,
                        ) { Text("Remove") }
                    }
                }
            }
            // The description is capped at 1,000 characters on each change.
            OutlinedTextField(
                description.value,
                { description.value = it.take(1_000) },
                Modifier.fillMaxWidth(),
                enabled = canEdit && !busy.value,
                label = { Text("Description") },
                minLines = 3,
            )
            HorizontalDivider()
            Text("Product images", style = MaterialTheme.typography.titleMedium)
            Text(
                "Up to 8 JPG, PNG or WebP images; maximum 5 MB each. Primary image is the catalogue thumbnail.",
                style = MaterialTheme.typography.bodySmall,
            )
            ErrorNotice(imageError.value)
            if (galleryBusy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Reload images bumps imageRefresh and, unlike the reference reload, is not disabled
            // while busy.
            imageError.value?.let {
                TextButton(
                    onClick = { imageRefresh.intValue += 1 },
                ) { Text("Reload images") }
            }
            // Both buttons count pending uploads plus stored images against the limit of 8. For
            // example, 5 stored and 2 pending gives 7, so the buttons stay enabled, while 5 and 3
            // disables them. The picker is limited to the three listed MIME types.
            if (canImages) {
                OutlinedButton(
                    onClick = {
                        picker.launch(arrayOf("image/jpeg", "image/png", "image/webp"))
                    },
                    enabled = !busy.value && !galleryBusy.value &&
                            uploads.size + images.value.size < 8,
                ) { Text("Select images") }
                // A web image also needs a saved product, and the hint below explains this when
                // product is null.
                OutlinedButton(
                    onClick = { webImages.value = true },
                    enabled = !busy.value && !galleryBusy.value &&
                            product.value != null && images.value.size + uploads.size < 8,
                ) { Text("Add web image") }
                if (product.value == null) {
                    Text(
                        "Save the product before choosing a web image.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Pending uploads are labelled by position, not by file name. Remove takes the Uri out
            // of the shared uploads list.
            uploads.toList().forEachIndexed { index, upload ->
                Row(verticalAlignment = Alignment.Top) {
                    Text("Selected image ${index + 1}", modifier = Modifier.weight(1f))
                    TextButton(
                        onClick = { uploads.remove(upload) },
                        enabled = !busy.value,
                    ) { Text("Remove") }
                }
            }
            // Each stored image gets its own Panel, and its column shares busy, imageRefresh,
            // error and removeImage with this form.
            images.value.forEach { image ->
                Panel {
                    ProductEditorImageColumn(
                        vm, image, canImages, scope, busy,
                        imageRefresh, error, removeImage,
                    )(this)
                }
            }
            // The empty message is held back while the gallery is loading, so it does not flash
            // before the images arrive.
            if (images.value.isEmpty() && uploads.isEmpty() && !galleryBusy.value) {
                Text("No product images uploaded.")
            }
            HorizontalDivider()
            Text("Sellable SKUs", style = MaterialTheme.typography.titleLarge)
            // An unsaved product has no SKUs yet. Its base SKU is edited through the baseSku map
            // and the batch and expiry flags instead.
            if (product.value == null) {
                Entry("SKU / Inventory code", "Generated automatically", {}, enabled = false)
                ProductSkuFields(
                    baseSku,
                    batch.value,
                    expiry.value,
                    references.value["units"].orEmpty(),
                    references.value["tax-profiles"].orEmpty(),
                    !busy.value,
                    { batch.value = it },
                    { expiry.value = it },
                )
            } else {
                // Add SKU depends on the PRODUCT_UPDATE permission, not on canEdit. It clears
                // selectedSku so the editor opens empty, and it stays disabled until references
                // have loaded without error.
                if ("PRODUCT_UPDATE" in permissions) {
                    OutlinedButton(
                        onClick = {
                            selectedSku.value = null
                            skuEditor.value = true
                        },
                        enabled = !busy.value && !refsBusy.value && refsError.value == null,
                    ) { Text("Add SKU") }
                }
                // If the product JSON has no skus array, the list is empty and no SKU panels are
                // drawn.
                val skus = product.value?.optJSONArray("skus")?.objects().orEmpty()
                skus.forEach { sku ->
                    Panel {
                        ProductEditorSkuColumn(
                            sku, permissions, pricing, busy,
                            selectedSku, skuEditor, refsBusy, refsError, lifecycle,
                        )(this)
                    }
                }
            }
        }
}
