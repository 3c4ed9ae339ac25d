/*
 * Renders the body of an inventory receipt editor in Compose: load status with retry, a save
 * button, supplier choice, header text fields and an editor that shows one receipt line at a time.
 * The class keeps no state of its own. It reads the draft from the `data` and `lines` snapshots
 * and sends every edit through `payload.updateDraft` instead of changing those snapshots. Line
 * navigation, search and barcode lookup all work through the shared `lineIndex`, `lineSearch`,
 * `scannedLineSkus`, `lineLookup` and `lineScanJob` holders. Saving passes the same holders to
 * `saveNow`.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.retailMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * `data`, `lines`, `editable` and `current` are plain vals, so an instance only shows the draft it
 * was built with. Every other argument is a holder that the caller owns and that may be shared
 * with it.
 */
internal class InventoryReceiptEditorContent(
    private val scope: CoroutineScope,
    private val vm: ErpViewModel,
    private val close: () -> Unit,
    private val data: JSONObject,
    private val editable: Boolean,
    private val lines: List<JSONObject>,
    private val current: Int,
    private val status: MutableState<String>,
    private val ready: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val retry: MutableIntState,
    private val pendingPost: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val payload: MutableState<String>,
    private val lastSaved: MutableState<String>,
    private val pendingSave: MutableState<JSONObject?>,
    private val id: String,
    private val lineIndex: MutableIntState,
    private val revision: MutableLongState,
    private val savedDraft: MutableState<JSONObject>,
    private val suppliers: MutableState<List<JSONObject>>,
    private val confirmSupplier: MutableState<String>,
    private val lineScanJob: MutableState<Job?>,
    private val lineLookup: MutableState<Boolean>,
    private val lineSearch: MutableState<String>,
    private val scannedLineSkus: MutableState<Set<String>?>,
    private val lineScanError: MutableState<String?>,
) {
  /**
   * Emits its children in order into the caller's column. Calling it within composition is what
   * makes changes to the holders it reads trigger recomposition.
   */
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Text(text = status.value, color = retailMuted)
    // The retry link appears only when loading has not reached ready and nothing is in flight.
    // Bumping the counter lets whatever observes `retry` start the load again.
    if (!ready.value && !busy.value) {
      TextButton(onClick = { retry.intValue = retry.intValue + 1 }) { Text("Retry") }
    }
    // The save button is hidden while a post is pending. It is enabled only when ready and not
    // busy, and its label switches to "Saving…" while `pendingSave` is non-null.
    if (pendingPost.value == null) {
      OutlinedButton(
          onClick = {
            scope.saveNow(
                busy = busy,
                error = error,
                close = close,
                payload = payload,
                lastSaved = lastSaved,
                pendingSave = pendingSave,
                vm = vm,
                id = id,
                lineIndex = lineIndex,
                revision = revision,
                savedDraft = savedDraft,
                status = status,
            )
          },
          enabled = ready.value && !busy.value,
          content = {
            Text(text = if (pendingSave.value != null) "Saving…" else "Save")
          },
      )
    }
    ProductSelect(
        label = "Supplier",
        value = data.customerText(key = "supplierId"),
        rows = suppliers.value,
        enabled = editable,
        change = onValueChange@{ value: String ->
          if (value != data.customerText(key = "supplierId")) {
            // Switching supplier once lines carry SKUs needs confirmation
            val hasReceivedLine =
                lines.any { line ->
                  !line.optJSONObject("fields")?.customerText(key = "sku").isNullOrBlank()
                }
            // Here the new value is only parked in `confirmSupplier` and the draft is left
            // unchanged. For example, with supplier "A" already set and one line whose fields hold
            // sku "X", picking "B" sets `confirmSupplier` to "B".
            if (data.customerText(key = "supplierId").isNotBlank() && hasReceivedLine) {
              confirmSupplier.value = value
              return@onValueChange
            }
            // With no supplier yet, or no line carrying a sku, the change is applied at once.
            // `supplierChanged` also gets the line-scan holders so it can act on them.
            supplierChanged(
                payload = payload,
                suppliers = suppliers,
                lineIndex = lineIndex,
                lineScanJob = lineScanJob,
                lineLookup = lineLookup,
                lineSearch = lineSearch,
                scannedLineSkus = scannedLineSkus,
                lineScanError = lineScanError,
                value = value,
            )
          }
        },
    )
    // Input is cut with `take(maxLength)` before it reaches the draft. For example, 90 characters
    // typed into the invoice field are stored as the first 80.
    for ((key, label, maxLength) in
        listOf(
            Triple("invoice", "Supplier invoice", 80),
            Triple("po", "PO reference", 100),
            Triple("notes", "Notes", 500),
        )) {
      Entry(
          label = label,
          value = data.customerText(key = key),
          onValueChange = {
            payload.updateDraft(
                status = status,
                key = key,
                value = it.take(maxLength),
            )
          },
          enabled = editable,
      )
    }
    HorizontalDivider()
    Text(
        text = "Receipt lines",
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        text = "Choose an existing matching batch or create a new commercial lot.",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
      // Prev is disabled on the first line, so `lineIndex` never goes below 0 from here.
      TextButton(
          onClick = { lineIndex.intValue = current - 1 },
          enabled = editable && current > 0) {
            Text("Prev")
          }
      Text(text = "Line ${current + 1} of ${lines.size}")
      TextButton(
          onClick =
              onClick@{
                // `receiptLineBody` acts as a check on the current line. If it throws, the index
                // does not move and the exception message is shown through `error`.
                try {
                  receiptLineBody(lines[current])
                  lineIndex.intValue = current + 1
                } catch (e: Exception) {
                  error.value = e.message
                }
              },
          enabled = editable && current < lines.lastIndex,
      ) {
        Text("Next")
      }
    }
    // Typing cancels any running scan lookup and resets `scannedLineSkus` to null, so the jump
    // list goes back to filtering by text.
    ReceiptBarcodeSearch(
        label = "Find line or scan barcode",
        value = lineSearch.value,
        onValueChange = {
          lineScanJob.value?.cancel()
          lineLookup.value = false
          lineSearch.value = it
          scannedLineSkus.value = null
          lineScanError.value = null
        },
        enabled = editable && !lineLookup.value,
        showBarcodeButton = data.customerText(key = "supplierId").isNotBlank(),
        onCode = { code ->
          lineScanJob.value?.cancel()
          lineSearch.value = code
          scannedLineSkus.value = emptySet()
          lineScanError.value = null
          lineLookup.value = true
          val supplier = data.customerText(key = "supplierId")
          lineScanJob.value =
              scope.launch {
                // Before this job starts, `scannedLineSkus` is set to an empty set, so the jump
                // list shows no lines until the lookup fills it. The supplier id is read once,
                // when the scan happens.
                vm.lookupScannedLine(
                    supplierId = supplier,
                    code = code,
                    lines = lines,
                    scannedSkus = scannedLineSkus,
                    lineError = lineScanError,
                    lineLookup = lineLookup,
                    lineIndex = lineIndex,
                )
              }
        },
    )
    if (lineLookup.value) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    ErrorNotice(message = lineScanError.value)
    // Each option is keyed by the line's zero-based index as a string. Its label is "n ·
    // skuSearch", or "n · New line" when skuSearch is blank.
    CustomerChoice(
        label = "Jump to line",
        value = current.toString(),
        options =
            lines
                .mapIndexed { idx, line ->
                  idx.toString() to
                      "${idx + 1} · ${line.optJSONObject("fields")?.customerText(key = "skuSearch").orEmpty().ifBlank { "New line" }}"
                }
                .filter { (idx, label) ->
                  val scannedSkus = scannedLineSkus.value
                  if (scannedSkus != null) {
                    scannedSkus.contains(
                        lines[idx.toInt()].optJSONObject("fields")?.customerText(key = "sku"))
                  } else {
                    label.contains(lineSearch.value, true)
                  }
                },
        enabled = editable && !lineLookup.value,
        change = { index -> lineIndex.intValue = index.toInt() },
    )
    OutlinedButton(
        onClick =
            onClick@{
              try {
                // The current line is checked only if there is one. A throw here aborts the add
                // before the draft changes.
                lines.takeIf { it.isNotEmpty() }?.get(current)?.let(::receiptLineBody)
                val newLines = JSONArray(lines).put(emptyReceiptLine())
                payload.updateDraft(status = status, key = "lines", value = newLines)
                // `lines.size` is the index of the line just appended, so the editor jumps
                // straight to it.
                lineIndex.intValue = lines.size
                error.value = null
              } catch (e: Exception) {
                error.value = e.message
              }
            },
        enabled = editable && lines.size < 200,
    ) {
      Text("Add line")
    }
    if (lines.isNotEmpty()) {
      // Keying on the line index and supplier makes Compose discard the line editor's remembered
      // state when either one changes.
      key(current, data.customerText(key = "supplierId")) {
        InventoryReceiptLine(
            vm = vm,
            supplierId = data.customerText(key = "supplierId"),
            line = lines[current],
            editable = editable,
            onChange = { line ->
              val changed = lines.toMutableList().also { it[current] = line }
              payload.updateDraft(status = status, key = "lines", value = JSONArray(changed))
            },
        )
        TextButton(
            onClick =
                onClick@{
                  // Removing the only line leaves one empty line in its place, so removal never
                  // leaves the receipt with no lines.
                  val newLines =
                      lines.mapIndexedNotNull { idx, line -> line.takeUnless { current == idx } }
                          .takeIf { it.isNotEmpty() }
                          ?.toMutableList()
                          ?: mutableListOf(emptyReceiptLine())
                  payload.updateDraft(
                      status = status,
                      key = "lines",
                      value = JSONArray(newLines),
                  )
                  // The index steps back one and stops at 0. For example, with three lines,
                  // removing index 2 moves to 1, and removing index 0 stays at 0.
                  lineIndex.intValue = (current - 1).coerceAtLeast(minimumValue = 0)
                },
            enabled = editable,
        ) {
          Text("Remove line")
        }
      }
    }
  }
}
