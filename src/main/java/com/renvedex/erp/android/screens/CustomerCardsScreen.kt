/*
 * A Compose screen for finding customers and managing their cards: a searchable list, and a detail
 * pane with the card image, card fields, actions and card events. All state lives in remembered
 * variables inside CustomerCardsScreen. Three LaunchedEffects run in a chain: the search loads
 * rows, the selected id loads detail, and each new detail downloads the card image. cardActions
 * picks the buttons, cardActionPath maps each one to an endpoint, and CardActionDialog posts the
 * request and hands the updated card back, which replaces both detail and the matching row. While
 * the save or a dialog request runs, actionBusy disables navigation and most buttons.
 */
package com.renvedex.erp.android.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the screen's state and effects, and draws either two panes side by side or one pane at a
 * time, depending on the available width.
 */
@Composable
fun CustomerCardsScreen(vm: ErpViewModel, back: () -> Unit) {
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    // With no identity, the permission set is empty, so cardActions offers no actions and only the
    // save button can appear.
    val permissions = vm.identity?.permissions ?: emptySet()
    var query by remember { mutableStateOf("") }; var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var loading by remember { mutableStateOf(true) }; var error by remember { mutableStateOf<String?>(null) }
    var selectedCustomerId by remember { mutableStateOf<String?>(null) }; var detail by remember { mutableStateOf<JSONObject?>(null) }; var detailBusy by remember { mutableStateOf(false) }; var detailError by remember { mutableStateOf<String?>(null) }
    var imageBytes by remember { mutableStateOf<ByteArray?>(null) }; var imageError by remember { mutableStateOf<String?>(null) }; var imageBusy by remember { mutableStateOf(false) }
    // Bumping refreshToken re-runs both the search effect and the detail effect, while imageToken
    // re-runs only the image download; action holds the id and label pair that opens the dialog.
    var refreshToken by remember { mutableIntStateOf(0) }; var imageToken by remember { mutableIntStateOf(0) }; var actionBusy by remember { mutableStateOf(false) }; var action by remember { mutableStateOf<Pair<String, String>?>(null) }; var notice by remember { mutableStateOf<String?>(null) }
    // The launcher callback receives only the chosen uri, so the bytes to write are parked here
    // between launch and result.
    var saveBytes by remember { mutableStateOf<ByteArray?>(null) }
    val saveImage = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
        val data = saveBytes; saveBytes = null
        if (uri != null && data != null) scope.launch {
            actionBusy = true
            try {
                withContext(Dispatchers.IO) { writeCustomerCard(context, uri, data) }
                notice = "Card image saved."
            } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { detailError = failure.message } finally { actionBusy = false }
        }
    }
    // Keyed on query, so each edit cancels the previous run. The 250 ms delay debounces typing:
    // typing "a" then "ab" within 250 ms cancels the "a" request during its delay. An empty query
    // fetches at once.
    LaunchedEffect(query, refreshToken) {
        loading = true; error = null; rows = emptyList()
        try { if (query.isNotEmpty()) delay(250); rows = records(vm.api("/api/v1/customer-cards?q=${encode(query.trim())}")) }
        catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { error = failure.message } finally { loading = false }
    }
    LaunchedEffect(selectedCustomerId, refreshToken) {
        // State is cleared before the null check, so deselecting a customer empties the detail
        // pane and then returns without a request.
        detail = null; imageBytes = null; imageError = null; detailError = null; notice = null; val id = selectedCustomerId ?: return@LaunchedEffect
        detailBusy = true
        // A response that is not a JSON object fails the cast; the exception is caught and shown
        // as detailError.
        try { detail = vm.api("/api/v1/customer-cards/customer/${encode(id)}") as JSONObject }
        catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { detailError = failure.message } finally { detailBusy = false }
    }
    // Keyed on detail, so any replacement of detail, including one returned by a card action,
    // downloads the image again.
    LaunchedEffect(detail, imageToken) {
        imageBytes = null; imageError = null; val current = detail ?: return@LaunchedEffect
        // Customers with a blank cardId skip the download, and Detail shows the "Not issued"
        // placeholder for them.
        if (customerText(current, "cardId").isBlank()) return@LaunchedEffect
        imageBusy = true
        try {
            val bytes = vm.download("/api/v1/customer-cards/customer/${encode(current.getString("customerId"))}/download")
            // Decoding here only checks that the bytes form an image; the bitmap is discarded and
            // a null decode becomes an error. Detail decodes the stored bytes again.
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } ?: throw IllegalArgumentException("ERP returned an invalid card image.")
            imageBytes = bytes
        } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { imageError = failure.message } finally { imageBusy = false }
    }
    @Composable
    fun Directory(modifier: Modifier) {
        Column(modifier) {
            Text("Find registered customer", fontWeight = FontWeight.SemiBold)
            Entry("Name, mobile, customer code or card", query, { query = it }, false, !actionBusy)
            ErrorNotice(error)
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Retry bumps refreshToken, which also reloads the detail of any selected customer.
            if (error != null) TextButton({ refreshToken += 1 }, enabled = !actionBusy) { Text("Retry") }
            LazyColumn(Modifier.weight(1f)) {
                if (!loading && error == null && rows.isEmpty()) item { Text("No customers match this search.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Lazy list keys must be unique, so each row needs a distinct customerId.
                items(rows, key = { it.getString("customerId") }) { row ->
                    val id = row.getString("customerId"); val selected = selectedCustomerId == id
                    // Taps are ignored while an action runs, so the selection cannot change under
                    // an open request.
                    Surface({ if (!actionBusy) selectedCustomerId = id }, Modifier.fillMaxWidth().padding(vertical = 6.dp), color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerLow, contentColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface, shape = MaterialTheme.shapes.large) {
                        Column(Modifier.padding(14.dp)) {
                            Text(customerText(row, "customerName"), fontWeight = FontWeight.SemiBold)
                            Text("Code: ${customerText(row, "customerCode")}")
                            Text(if (customerText(row, "cardNumber").isBlank()) "Not issued" else customerText(row, "cardNumber"))
                        }
                    }
                }
                // Appears whenever 100 or more rows come back, which the screen treats as the
                // result limit.
                if (rows.size >= 100) item { Text("Showing the first 100 matches. Refine your search for more.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(8.dp)) }
            }
        }
    }
    @Composable
    fun Detail(modifier: Modifier) {
        LazyColumn(modifier, contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Column {
                    ErrorNotice(detailError); ErrorNotice(notice)
                    if (detailBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (detailError != null) TextButton({ refreshToken += 1 }, enabled = !detailBusy && !actionBusy) { Text("Retry") }
                }
            }
            val current = detail
            // The placeholder appears only when nothing is loading and no error is shown, so it
            // does not sit beside a spinner or error.
            if (current == null && !detailBusy && detailError == null) item { Text("No customer selected.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (current != null) {
                item { Text(customerText(current, "customerName"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
                item {
                    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerLow, shape = MaterialTheme.shapes.large) {
                        BoxWithConstraints(Modifier.padding(12.dp)) {
                            // Containers at least 520dp wide get 48dp of side padding around the
                            // card area.
                            val sidePadding = if (maxWidth >= 520.dp) 48.dp else 0.dp
                            Box(Modifier.fillMaxWidth().padding(horizontal = sidePadding), contentAlignment = Alignment.Center) {
                                // Branch order matters. An unissued card always shows the
                                // placeholder, even with a stale image state. If no branch
                                // matches, for example before the image effect starts, nothing is
                                // drawn.
                                when {
                                    // The placeholder uses the same 1.586 width-to-height ratio as
                                    // the image box, so the layout keeps its size when the image
                                    // arrives.
                                    customerText(current, "cardId").isBlank() -> Box(Modifier.fillMaxWidth().aspectRatio(1.586f).background(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.shapes.medium), contentAlignment = Alignment.Center) { Text("Not issued", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                    imageBusy -> Box(Modifier.fillMaxWidth().aspectRatio(1.586f).background(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.shapes.medium), contentAlignment = Alignment.Center) { Text("Loading card image...", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                    imageError != null -> Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.shapes.medium).padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(imageError!!, color = MaterialTheme.colorScheme.error); TextButton({ imageToken += 1 }, enabled = !actionBusy) { Text("Retry image") } }
                                    imageBytes != null -> BoxWithConstraints(Modifier.fillMaxWidth()) {
                                        // Height is taken from the width capped at 640dp, while
                                        // the box still fills the full width. At maxWidth 800dp,
                                        // the box is 800dp wide and about 403dp tall, and
                                        // FillBounds stretches the bitmap to fit it.
                                        val cardWidth = if (maxWidth > 640.dp) 640.dp else maxWidth
                                        Box(Modifier.align(Alignment.Center).fillMaxWidth().height(cardWidth / 1.586f), contentAlignment = Alignment.Center) {
                                            val bytes = imageBytes!!
                                            // The image effect has already checked that these
                                            // bytes decode. remember(bytes) decodes only once for
                                            // each new byte array.
                                            val image = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap() }
                                            Image(image, "Customer card ${customerText(current, "cardNumber")}", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                item {
                    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerLow, shape = MaterialTheme.shapes.large) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Customer code: ${customerText(current, "customerCode")}")
                            Text("Card: ${if (customerText(current, "cardNumber").isBlank()) "Not issued" else customerText(current, "cardNumber")}")
                            // A customer without a cardId shows NOT_ISSUED whatever the status
                            // field holds.
                            Text("Status: ${if (customerText(current, "cardId").isBlank()) "NOT_ISSUED" else customerText(current, "status")}")
                            Text("Issued: ${customerText(current, "issuedAtUtc").ifBlank { "—" }}")
                            Text("Blocked: ${if (customerText(current, "blockedAtUtc").isBlank()) "—" else "${customerText(current, "blockedAtUtc")} - ${customerText(current, "blockReason")}"}")
                        }
                    }
                }
                item {
                    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerLow, shape = MaterialTheme.shapes.large) {
                        Row(Modifier.padding(12.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The current image bytes are copied into saveBytes before the picker
                            // opens, so the callback writes what was on screen. The button stays
                            // disabled until an image has loaded.
                            if (customerText(current, "cardId").isNotBlank()) OutlinedButton({ saveBytes = imageBytes; saveImage.launch("customer-card-${customerText(current, "cardNumber")}.jpg") }, enabled = !actionBusy && imageBytes != null) { Text("Save customer card") }
                            for ((id, label) in cardActions(current, permissions)) Button({ action = id to label }, enabled = !actionBusy) { Text(label) }
                        }
                    }
                }
                item { Text("Card events", fontWeight = FontWeight.SemiBold) }
                // A missing or null events array yields an empty list and the "No card events."
                // line.
                val events = current.optJSONArray("events")?.let(::objects).orEmpty()
                if (events.isEmpty()) item { Text("No card events.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                items(events) { event -> Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerLow, shape = MaterialTheme.shapes.medium) { Column(Modifier.padding(12.dp)) { Text("${customerText(event, "createdAtUtc")} - ${customerText(event, "eventType")}", fontWeight = FontWeight.SemiBold); Text("Actor: ${customerText(event, "actorName").ifBlank { customerText(event, "actorFirebaseUid") }}"); Text("Note: ${customerText(event, "note").ifBlank { "—" }}") } } }
            }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 840dp or wider, list and detail sit side by side; below that, one pane shows at a
        // time.
        val wide = maxWidth >= 840.dp
        if (wide) Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f).fillMaxHeight()) { TextButton(back, enabled = !actionBusy) { Text("Back") }; Directory(Modifier.weight(1f)) }; Detail(Modifier.weight(1f).fillMaxHeight())
        } else Column(Modifier.fillMaxSize().padding(16.dp)) {
            // On narrow screens the selection switches between panes. "Find another" clears the
            // selection, and the detail effect then clears the detail state.
            if (selectedCustomerId == null) { TextButton(back, enabled = !actionBusy) { Text("Back") }; Directory(Modifier.weight(1f)) }
            else { TextButton({ selectedCustomerId = null }, enabled = !actionBusy) { Text("Find another") }; Detail(Modifier.weight(1f)) }
        }
    }
    // The dialog shows only while both action and detail are set. On finish, the action is
    // cleared. A returned card replaces detail (triggering a new image download) and the row with
    // the same customerId. Send returns null, so the card stays as it is and only the notice
    // changes.
    action?.let { request -> detail?.let { current -> CardActionDialog(vm, current, request, { action = null }, { actionBusy = it }) { changed, message -> action = null; if (changed != null) { detail = changed; rows = rows.map { row -> if (customerText(row, "customerId") == customerText(changed, "customerId")) changed else row } }; notice = message } } }
}

/**
 * Builds the action buttons in order. For an issued ACTIVE card with all three permissions, the
 * result is block, reissue, send. For an unissued card with only CUSTOMER_CARD_SEND, the result is
 * send alone. An issued card with any other status offers only send.
 */
fun cardActions(card: JSONObject, permissions: Set<String>): List<Pair<String, String>> = buildList {
    val unissued = customerText(card, "cardId").isBlank()
    if (unissued && "CUSTOMER_CARD_ISSUE" in permissions) add("issue" to "Issue virtual card")
    if (!unissued && customerText(card, "status") in listOf("ACTIVE", "BLOCKED")) {
        if ("CUSTOMER_CARD_STATUS_MANAGE" in permissions) add(if (customerText(card, "status") == "ACTIVE") "block" to "Block card" else "unblock" to "Unblock card")
        if ("CUSTOMER_CARD_ISSUE" in permissions) add("reissue" to "Reissue card")
    }
    if ("CUSTOMER_CARD_SEND" in permissions) add("send" to "Send on WhatsApp")
}

/**
 * Maps an action id to its POST path. A failed require throws IllegalArgumentException with its
 * message, which the dialog catches and shows.
 */
fun cardActionPath(card: JSONObject, action: String): String {
    val customerId = customerText(card, "customerId"); require(customerId.isNotBlank()) { "Select a customer." }
    return when (action) {
        "issue" -> "/api/v1/customer-cards/customer/${encode(customerId)}/issue"
        "send" -> "/api/v1/whatsapp/customer-cards/${encode(customerId)}/send"
        "block", "unblock", "reissue" -> {
            // Block, unblock and reissue address the card by cardId and append the action id
            // itself as the last path segment.
            val cardId = customerText(card, "cardId"); require(cardId.isNotBlank()) { "This customer has no issued card." }
            "/api/v1/customer-cards/${encode(cardId)}/$action"
        }
        else -> throw IllegalArgumentException("Unknown card action.")
    }
}

/**
 * Confirms one card action, collects a reason and posts it. The screen's busy flag is mirrored
 * through busyChanged, and the outcome is reported through finish.
 */
@Composable
private fun CardActionDialog(
    vm: ErpViewModel,
    card: JSONObject,
    action: Pair<String, String>,
    dismiss: () -> Unit,
    busyChanged: (Boolean) -> Unit,
    finish: (JSONObject?, String) -> Unit
) {
    // Send starts with a reason already filled in, so its confirm button is enabled at once; other
    // actions start empty.
    var reason by remember { mutableStateOf(if (action.first == "send") "Customer requested customer card" else "") }
    var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf<JSONObject?>(null) }
    // Remembered for the life of the dialog, so retries after a failure send the same requestKey;
    // each newly opened dialog gets a fresh key.
    val requestKey = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // Tapping outside or pressing back dismisses only while no request is running.
    AlertDialog({ if (!busy) dismiss() }, confirmButton = {
        TextButton({
            // The confirm button is enabled only when idle, nothing has been sent yet, and either
            // the action is issue or the trimmed reason is non-empty.
            scope.launch {
                busy = true; error = null; busyChanged(true)
                try {
                    // The reason is trimmed before sending, and a response that is not a JSON
                    // object fails the cast and shows as an error.
                    val result = vm.api(cardActionPath(card, action.first), "POST", JSONObject().put("reason", reason.trim()).put("requestKey", requestKey)) as JSONObject
                    // A send result is not a card, so finish gets null and the card shown stays
                    // unchanged. The recipient comes from the response.
                    if (action.first == "send") {
                        sent = result
                        finish(null, "Card was sent to ${customerText(result, "recipient")}.")
                    } else finish(result, if (action.first == "reissue") "Card was reissued." else "Card was updated.")
                }
                catch (cancelled: CancellationException) { throw cancelled }
                catch (failure: Exception) { error = failure.message } finally { busy = false; busyChanged(false) }
            }
        }, enabled = !busy && (action.first == "issue" || reason.trim().isNotEmpty()) && sent == null) { Text(action.second) }
    }, dismissButton = { TextButton(dismiss, enabled = !busy) { Text("Cancel") } }, title = { Text(action.second) }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(customerText(card, "customerName"), fontWeight = FontWeight.Bold)
            if (action.first == "reissue") Text("The current card will be replaced with a new card number.")
            if (action.first == "block") Text("The current card will be blocked.")
            if (action.first == "send") Text("Send this customer's card on WhatsApp to ${customerText(card, "phone").ifBlank { "their registered number" }}.")
            // Input is cut to 250 characters as it is typed, and the field locks while busy or
            // after a send.
            Entry(if (action.first == "issue") "Reason (optional)" else "Reason", reason, { reason = it.take(250) }, false, !busy && sent == null)
            ErrorNotice(error)
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    })
}
