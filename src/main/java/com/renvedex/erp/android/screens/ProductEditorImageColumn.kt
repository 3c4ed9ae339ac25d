/*
 * Shows one product image card in an editor column: a 140dp-tall preview, a Primary or Gallery
 * label and, when image permission is granted, two action buttons. All mutable state is owned by
 * the caller and passed in, so each card shares its busy flag, error text and refresh counter with
 * the rest of the screen. Make primary launches a call on the given scope, while Remove only
 * records the image for other code to act on.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ProductEditorImageColumn(
    private val vm: ErpViewModel,
    private val image: JSONObject,
    private val canImages: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val imageRefresh: MutableIntState,
    private val error: MutableState<String?>,
    private val removeImage: MutableState<JSONObject?>,
) {
    @Composable operator fun invoke(panel: ColumnScope) {
        ProductImage(vm, customerText(image, "contentUrl"), Modifier.fillMaxWidth().height(140.dp), false)
        Text(if (image.optBoolean("primary")) "Primary" else "Gallery")
        if (canImages) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Setting busy right away, before the coroutine starts, disables both buttons on the
            // next recomposition, so a second tap cannot start an overlapping request. The image,
            // refresh counter, error and busy states all go to setImagePrimary together.
            TextButton({ busy.value = true; scope.launch { setImagePrimary(vm, image, imageRefresh, error, busy) }
            }, enabled = !busy.value && !image.optBoolean("primary")) { Text("Make primary") }
            // Remove does no work here; it only stores this image in removeImage for whatever code
            // reads that state.
            TextButton({ removeImage.value = image }, enabled = !busy.value) { Text("Remove") } } }
}
