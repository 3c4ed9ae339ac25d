/*
 * Checks a product form held in Compose state, sends it to the inventory API as a create or an
 * update, then uploads the queued images one at a time against the saved product's id. A failed
 * image upload is reported apart from a failed save, so the product stays saved while the unsent
 * images stay queued. The busy flag is cleared however the call ends.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.renvedex.erp.android.ErpViewModel
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveProduct(
    suppliers: SnapshotStateList<String>, baseSku: SnapshotStateMap<String, String>, uploads: SnapshotStateList<Uri>,
    vm: ErpViewModel, saved: (JSONObject, Boolean, String) -> Unit, initial: JSONObject?,
    name: MutableState<String>, brand: MutableState<String>, manufacturer: MutableState<String>, description: MutableState<String>, category: MutableState<String>,
    product: MutableState<JSONObject?>, batch: MutableState<Boolean>, expiry: MutableState<Boolean>,
    context: Context, error: MutableState<String?>, imageRefresh: MutableIntState, busy: MutableState<Boolean>
) {
    try {
        if (name.value.isBlank()) {
            throw IllegalArgumentException("Enter a product name.")
        }
        if (brand.value.isBlank() || manufacturer.value.isBlank()) {
            throw IllegalArgumentException("Select or add both brand and manufacturer.")
        }
        if (suppliers.size > 100) {
            throw IllegalArgumentException("Select at most 100 suppliers.")
        }

        val create = product.value == null
        val body = JSONObject()
            .put("productName", name.value.trim())
            .put("description", description.value.trim().ifBlank { null } ?: JSONObject.NULL)
            .put("categoryId", category.value.ifBlank { null } ?: JSONObject.NULL)
            .put("brandId", brand.value)
            .put("manufacturerId", manufacturer.value)
            .put("supplierIds", JSONArray(suppliers.toList()))
        // A SKU is only sent on create; updates leave SKUs alone.
        if (create) {
            body.put("skus", JSONArray().put(skuBody(baseSku, batch.value, expiry.value)))
        }
        // Every file is read before the API call, so a read error stops the save before anything
        // is sent.
        val pendingUploads = uploads.map { uri -> uri to readProductUpload(context, uri) }

        val savedProduct = vm.api(
            "/api/v1/inventory/products${product.value?.let { "/${encode(it.getString("id"))}" }.orEmpty()}", if (create) "POST" else "PUT", body
        ) as JSONObject
        product.value = savedProduct
        var imageError: String? = null
        try {
            pendingUploads.forEachIndexed { index, (uri, upload) ->
                val (mime, bytes) = upload
                // The file name's extension follows the MIME type: png or webp, and jpg for any
                // other type.
                vm.upload(
                    "/api/v1/inventory/images/product/${encode(savedProduct.getString("id"))}", "POST", "file",
                    "product-${index}.${if (mime == "image/png") "png" else if (mime == "image/webp") "webp" else "jpg"}",
                    mime, bytes
                )
                // Each sent URI is dropped at once. With three queued and the second failing, the
                // first is removed and the other two stay for a retry.
                uploads.remove(uri)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            imageError = e.message
        }

        if (imageError != null) {
            error.value = "Product saved, but image upload failed: $imageError"
            imageRefresh.intValue++
        } else {
            // The second argument is true only when the form was opened without an initial
            // product.
            saved(savedProduct, initial == null, "Product saved.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
