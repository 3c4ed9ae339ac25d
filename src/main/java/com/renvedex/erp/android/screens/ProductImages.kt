/*
 * Loads, checks and shows product images for an Android Compose inventory screen, and lets a user
 * search the web for candidate images and import the chosen ones. Every byte stream goes through
 * readProductImageLimited: server images and external HTTPS thumbnails through productImageBytes,
 * and picked files through readProductUpload. ProductImage decodes those bytes into a bitmap
 * inside an effect keyed on the path, and ProductThumbnail first asks the server for a product's
 * image records and then hands one content path to ProductImage. ProductWebImages keeps query,
 * results, selection, busy and error state in remembered holders, and its search and import
 * buttons are both disabled while the busy flag is set.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Panel
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.retailMuted
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Reads the whole stream, failing as soon as it grows past 5 MB.
internal fun readProductImageLimited(input: InputStream): ByteArray {
    // The limit of 5_242_880 bytes is 5 × 1024 × 1024 and is checked before each write. With
    // 5,240,000 bytes buffered and a read of 8,192, the sum 5,248,192 exceeds it, so the call
    // throws without copying that chunk. A stream of exactly the limit is accepted.
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val count = input.read(buffer)
        // The stream is never closed here, so the caller owns it; both callers in this file wrap
        // it in use.
        if (count < 0) break
        if (output.size() + count > 5_242_880) {
            throw IllegalArgumentException("Each image must be no larger than 5 MB.")
        }
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

/**
 * When external is false, the path must be a server image content path and is fetched through the
 * view model. When external is true, the path is parsed as an absolute URI and fetched directly on
 * the IO dispatcher. A rule violation surfaces as IllegalArgumentException from require.
 */
internal suspend fun productImageBytes(
    vm: ErpViewModel,
    path: String,
    external: Boolean = false,
): ByteArray {
    if (!external) {
        // A path such as /api/v1/inventory/images/42/content passes, while one without the
        // /content suffix is rejected before any request is made.
        require(path.startsWith("/api/v1/inventory/images/") && path.endsWith("/content")) {
            "Invalid product image path."
        }
        return vm.download(path)
    }
    return withContext(Dispatchers.IO) {
        val source = URI(path)
        // Plain http, a URI with no host (such as a relative path) and any URI carrying user info
        // are all rejected before a connection opens. Malformed text already fails in the URI
        // constructor above.
        require(source.scheme == "https" && source.host != null && source.userInfo == null) {
            "Image preview requires HTTPS."
        }
        val connection = source.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // Because redirects are not followed, a 3xx reply keeps its own status code and fails the
        // 200..299 check below instead of being fetched from another location.
        connection.instanceFollowRedirects = false
        try {
            // Reading responseCode sends the request, so the 10-second connect and read timeouts
            // apply from here.
            require(connection.responseCode in 200..299) { "Image preview unavailable." }
            connection.inputStream.use(::readProductImageLimited)
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Shows a text placeholder while loading or after a failure, and the decoded image once it is
 * ready. Both state holders are keyed on path, so a new path starts from a blank, non-failed
 * state, and LaunchedEffect(path) cancels the load for the previous path.
 */
@Composable
internal fun ProductImage(
    vm: ErpViewModel,
    path: String,
    modifier: Modifier = Modifier,
    external: Boolean = false,
) {
    val image = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(path) { mutableStateOf(false) }
    LaunchedEffect(path) {
        try {
            val bytes = productImageBytes(vm, path, external)
            image.value = withContext(Dispatchers.Default) {
                // Decoding runs on the Default dispatcher, off the main thread. decodeByteArray
                // returns null for bytes it cannot decode, and the next line turns that null into
                // a failure.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
            failed.value = image.value == null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other error, such as a rejected path, a non-2xx status or an oversized image,
            // shows the failure placeholder.
            failed.value = true
        }
    }
    val loaded = image.value
    if (loaded != null) {
        Image(
            loaded,
            "Product image",
            modifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            Text(
                if (failed.value) "No preview" else "\u2026",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Fetches the product's image records, then renders the chosen record's contentUrl through
 * ProductImage with external left false, so that URL must pass the server path check. While the
 * lookup runs, or when it fails or finds no record, the URL stays empty and a glyph placeholder is
 * drawn instead.
 */
@Composable
internal fun ProductThumbnail(vm: ErpViewModel, id: String, modifier: Modifier) {
    val url = remember(id) { mutableStateOf("") }
    LaunchedEffect(id) {
        try {
            val rows = records(vm.api("/api/v1/inventory/images/product/${encode(id)}"))
            // Prefer the primary image, otherwise fall back to the first one.
            url.value = (rows.firstOrNull { it.optBoolean("primary") } ?: rows.firstOrNull())
                ?.customerText("contentUrl")
                .orEmpty()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }
    // Errors other than cancellation are swallowed above, so a failed lookup looks the same as a
    // product with no images.
    if (url.value.isNotBlank()) {
        ProductImage(vm, url.value, modifier)
    } else {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            Text("\u25a7", color = retailMuted, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Returns the MIME type and bytes of a picked image; only JPEG, PNG and WebP types pass. A null
 * type becomes an empty string and is rejected with the format message. A null input stream fails
 * requireNotNull with its own message, and use closes the stream after reading.
 */
internal suspend fun readProductUpload(
    context: Context,
    uri: Uri,
): Pair<String, ByteArray> =
    withContext(Dispatchers.IO) {
        val contentType = context.contentResolver.getType(uri).orEmpty()
        require(contentType in listOf("image/jpeg", "image/png", "image/webp")) {
            "Choose JPG, PNG or WebP images."
        }
        val bytes = requireNotNull(context.contentResolver.openInputStream(uri)) {
            "Cannot read selected image."
        }.use(::readProductImageLimited)
        // An empty file reads as zero bytes and is rejected here with the size message.
        require(bytes.isNotEmpty() && bytes.size <= 5_242_880) {
            "Each image must be no larger than 5 MB."
        }
        Pair(contentType, bytes)
    }

/**
 * A dialog where the user searches the web by text and reviews suggestions with their thumbnail,
 * source, license and attribution. The user can select up to remaining of them and import the
 * chosen ids to the product; done runs only after a successful import. State is remembered without
 * keys, so it survives recomposition but is not reset if productId or name change while the dialog
 * stays composed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProductWebImages(
    vm: ErpViewModel,
    productId: String,
    name: String,
    remaining: Int,
    close: () -> Unit,
    done: () -> Unit,
) {
    // The starting query is the product name cut to 120 characters, the same cap applied on every
    // edit below.
    val query = remember { mutableStateOf(name.take(120)) }
    val results = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selected = remember { mutableStateListOf<String>() }
    val busy = remember { mutableStateOf(false) }
    val searched = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val openUri = LocalUriHandler.current
    CustomerModal(
        "Find web image",
        busy.value,
        close,
        footer = {
            error.value?.let { Text(it, color = Color(0xFFA33F3F)) }
            Primary(
                "Import selected",
                selected.isNotEmpty() && !busy.value,
                {
                    busy.value = true
                    error.value = null
                    // The ids are copied to a plain list before launching, so later taps on Select
                    // cannot change the request already sent.
                    val ids = selected.toList()
                    scope.launch {
                        try {
                            vm.api(
                                method = "POST",
                                path = "/api/v1/inventory/images/product/" + encode(productId) +
                                    "/web-results",
                                body = JSONObject().put("suggestionIds", JSONArray(ids)),
                            )
                            done()
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Exception) {
                            error.value = failure.message ?: "Web image import failed."
                        } finally {
                            // busy is cleared in finally, so the controls come back after success,
                            // failure or cancellation alike.
                            busy.value = false
                        }
                    }
                },
            )
        },
    ) {
        Entry("Search web images", query.value, { query.value = it.take(120) }, enabled = !busy.value)
        Primary(
            "Search web",
            !busy.value && query.value.trim().length >= 2,
            {
                busy.value = true
                error.value = null
                // Results and selection are cleared before each search, so ids picked from an
                // earlier result set are never imported alongside new ones.
                results.value = emptyList()
                selected.clear()
                scope.launch {
                    try {
                        val path = "/api/v1/inventory/product-images/web-search?query=" +
                            encode(query.value.trim())
                        results.value = records(vm.api(path))
                        // searched becomes true only after a successful search, so the
                        // empty-result message below never appears after a failed one.
                        searched.value = true
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        error.value = failure.message ?: "Web image search failed."
                    } finally {
                        busy.value = false
                    }
                }
            },
        )
        Text(
            "Review the source and image rights before importing.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (searched.value && results.value.isEmpty() && !busy.value) {
            Text("No suggestions found.")
        }
        results.value.forEach { suggestion ->
            Panel {
                val url = suggestion.customerText("thumbnailUrl")
                // external = true sends thumbnails through the HTTPS-only direct fetch rather than
                // the view model. A blank thumbnail URL shows no image at all.
                if (url.isNotBlank()) ProductImage(vm, url, Modifier.size(72.dp), external = true)
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        suggestion.customerText("title"),
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${suggestion.customerLabel("sourceType", "Image")} · " +
                            "${suggestion.customerLabel("license", "License pending")}",
                        color = retailMuted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        suggestion.customerText("attribution"),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // uriOrNull keeps only http or https links with a host, so a source URL of
                        // any other kind gets no Open source button.
                        val sourceLink = uriOrNull(suggestion.customerText("sourceUrl"))
                        if (sourceLink != null) {
                            Touch("Open source") {
                                // Any exception thrown while opening the link is caught and shown
                                // as the dialog error.
                                runCatching { openUri.openUri(sourceLink.toString()) }
                                    .onFailure {
                                        error.value = "Cannot open the source."
                                    }
                            }
                        }
                        val id = suggestion.optString("id")
                        val selectedItem = id in selected
                        // An unselected suggestion offers Select only while the selection is below
                        // remaining, and a selected one can always be deselected. With remaining
                        // at 2 and two ids chosen, every other card hides its button.
                        if (selectedItem || selected.size < remaining) {
                            Touch(if (selectedItem) "Selected" else "Select") {
                                if (selectedItem) selected.remove(id)
                                else selected.add(id)
                            }
                        }
                    }
                    // With remaining at zero or below, no unselected card can show Select, and
                    // this note explains why.
                    if (remaining <= 0) {
                        Text("Image limit reached.", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/** The text of key, or fallback when it is blank. */
internal fun JSONObject.customerLabel(key: String, fallback: String): String = customerText(key).ifBlank { fallback }

/** A web address with a host, or null when the text is not one. */
internal fun uriOrNull(value: String): URI? =
    runCatching { URI(value) }.getOrNull()?.takeIf { it.scheme in listOf("http", "https") && it.host != null }

/**
 * Wraps a label in a Material TextButton that calls onClick when tapped.
 */
@Composable
internal fun Touch(label: String, onClick: () -> Unit) = TextButton(onClick) { Text(label) }
