/*
 * Shows one web image result as a thumbnail, a credit line, rights text, a selection checkbox and
 * a button that opens the source page. Selection lives in the caller's selected list of tokens and
 * is capped by remaining. While busy is true, both controls are disabled. When the source page
 * cannot be opened, a message is written into error instead of throwing.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel

import java.net.URI

import org.json.JSONObject

@Composable
internal fun ColumnScope.ProductWebImagePanel(
    vm: ErpViewModel,
    row: JSONObject,
    selected: SnapshotStateList<String>,
    remaining: Int,
    links: UriHandler,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    ProductImage(
        vm,
        row.customerText("thumbnailUrl"),
        Modifier.fillMaxWidth().height(160.dp),
        true,
    )
    // The credit line falls back from creator to provider, then to a fixed label.
    Text(row.customerText("creator").ifBlank { row.customerText("provider").ifBlank { "Web source" } })
    Text(
        row.customerText("license").ifBlank { "Rights not supplied" },
        style = MaterialTheme.typography.bodySmall,
    )
    val token = row.customerText("token")
    val checked = token in selected
    // Example: with remaining 3 and three tokens selected, unchecked rows turn disabled, while
    // checked rows stay enabled so they can be deselected.
    val enabled = !busy.value && (checked || selected.size < remaining)
    // Keyed on token, so a slot reused for another row gets a toggle for the new token.
    val toggle: (Boolean) -> Unit = remember(token) {
        {
            value: Boolean ->
            if (value) selected.add(token) else selected.remove(token)
        }
    }
    CustomerCheck("Select image", checked, enabled, toggle)
    val openSource = remember(row, links) {
        {
            try {
                // A parse failure, a non-web scheme, a missing host or a failure inside openUri
                // all end in the catch below.
                val uri = URI(row.customerText("sourcePageUrl"))
                // Only open web pages that have a host.
                require(uri.scheme in listOf("http", "https") && uri.host != null)
                links.openUri(uri.toString())
            } catch (e: Exception) {
                error.value = "Cannot open image source."
            }
        }
    }
    // The selection cap does not affect this button; only busy disables it.
    TextButton(openSource, enabled = !busy.value) {
        Icon(Icons.Default.OpenInBrowser, null)
        Text("Source")
    }
}
