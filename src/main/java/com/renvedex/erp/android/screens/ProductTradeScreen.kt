/*
 * Shows a filtered, ranked and paged report of product sales and purchases, and lets the user open
 * one product's fields or export the report. ProductTradeScreen keeps every filter in remembered
 * state and hands it to its item helpers. The load effect reruns only when page or refresh
 * changes; it builds the URL with reportQuery and stores the answer in report. Store and supplier
 * choices, totals, warnings, rows and the page count are all read from that last stored report.
 */
package com.renvedex.erp.android.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Panel

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Report endpoint; the string from reportQuery is appended to it for each load.
 */
private const val productTradeApi = "/api/v1/read/product-sales-purchases"
/**
 * The first value of each pair is the code kept in state; the second is the label shown for it.
 */
internal val tradePeriods = listOf("TODAY" to "Today", "LAST_7" to "Last 7 days", "MONTH" to "This month", "CUSTOM" to "Custom dates")
/**
 * These rank codes go into the query string as they are, without encoding.
 */
internal val tradeRanks = listOf("SALE_AMOUNT" to "Sales amount", "SALE_QUANTITY" to "Sales quantity", "PURCHASE_AMOUNT" to "Purchase amount", "PURCHASE_QUANTITY" to "Purchase quantity")
/**
 * Size codes are strings and are sent as the size parameter unchanged, so one page holds at most
 * 100 rows.
 */
internal val tradeSizes = listOf("25" to "25 rows", "50" to "50 rows", "100" to "100 rows")

/** Sets the period and, except for CUSTOM (dates typed by hand), its from and to dates. */
internal fun periodDates(today: LocalDate, period: MutableState<String>, from: MutableState<String>, to: MutableState<String>, key: String) {
    // The key is stored before the date switch, so CUSTOM is still recorded even though it returns
    // early.
    period.value = key
    // The range counts today as one of its days: LAST_7 starts six days back, giving seven days,
    // and MONTH starts on day 1. For CUSTOM the else branch returns from the whole function, so
    // neither from nor to is touched and typed dates survive.
    from.value = when (key) { "TODAY" -> today; "LAST_7" -> today.minusDays(6); "MONTH" -> today.withDayOfMonth(1); else -> return }.toString()
    to.value = today.toString()
}

/** The report's query string; blank filters are sent empty and mean "any". */
internal fun reportQuery(
    from: MutableState<String>, to: MutableState<String>, storeId: MutableState<String>, query: MutableState<String>,
    supplierId: MutableState<String>, category: MutableState<String>, brand: MutableState<String>, rank: MutableState<String>,
    noSales: MutableState<Boolean>, compare: MutableState<Boolean>, page: MutableIntState, size: MutableState<String>,
): String = "?from=${encode(from.value.trim())}&to=${encode(to.value.trim())}&storeId=${encode(storeId.value)}&q=${encode(query.value.trim())}" +
    "&supplierId=${encode(supplierId.value)}&category=${encode(category.value.trim())}&brand=${encode(brand.value.trim())}&rank=${rank.value}" +
    "&noSalesOnly=${noSales.value}&includeComparison=${compare.value}&page=${page.intValue}&size=${size.value}"

/** Warnings may be plain strings or objects with a message. */
internal fun JSONArray.tradeObjectsOrStrings(): List<String> =
    (0 until length()).map { i -> optJSONObject(i)?.let { it.customerText("message").ifBlank { it.toString() } } ?: optString(i) }

/**
 * A click handler object: invoking it stores its product in selected, and the screen's modal then
 * opens for that product.
 */
internal class ProductTradeSelectAction(private val product: JSONObject, private val selected: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() { selected.value = product }
}

@Composable
internal fun ProductTradeRow(product: JSONObject, profitVisible: Boolean, select: () -> Unit) {
    // The whole panel is the click target for opening the product's details.
    Panel(Modifier.clickable(onClick = select)) {
        Text(product.customerText("productName"), fontWeight = FontWeight.Bold)
        Text("${product.customerText("skuCode")} · ${product.customerText("categoryName")} · ${product.customerText("brandName")}", style = MaterialTheme.typography.bodySmall)
        CustomerValue("Sold", "${product.customerText("soldQuantity")} · ${money(product.opt("netSales"))}")
        CustomerValue("Purchased", "${product.customerText("purchasedQuantity")} · ${money(product.opt("purchaseAmount"))}")
        CustomerValue("Refunds", money(product.opt("refundAmount")))
        // Margin appears only when the report says profit is visible.
        if (profitVisible) CustomerValue("Margin", money(product.opt("marginAmount")))
        // This row is shown whenever the product carries previousNetSales, whatever the compare
        // switch says.
        if (product.has("previousNetSales")) CustomerValue("Previous period sales", money(product.opt("previousNetSales")))
    }
}

@Composable
fun ProductTradeScreen(vm: ErpViewModel, back: () -> Unit) {
    // Fixed at first composition, so period ranges stay tied to that day while the screen stays
    // open.
    val today = remember { LocalDate.now() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // page and refresh are the only keys of the load effect; bumping refresh reloads with the
    // current filters without moving the page.
    val page = remember { mutableIntStateOf(0) }; val refresh = remember { mutableIntStateOf(0) }
    // busy starts true, so the first frame counts as loading before the effect has run.
    val busy = remember { mutableStateOf(true) }; val exporting = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }; val category = remember { mutableStateOf("") }; val brand = remember { mutableStateOf("") }
    val supplierSearch = remember { mutableStateOf("") }; val supplierId = remember { mutableStateOf("") }; val storeId = remember { mutableStateOf("") }
    // These defaults equal what periodDates sets for MONTH.
    val period = remember { mutableStateOf("MONTH") }; val from = remember { mutableStateOf(today.withDayOfMonth(1).toString()) }; val to = remember { mutableStateOf(today.toString()) }
    val rank = remember { mutableStateOf("SALE_AMOUNT") }; val size = remember { mutableStateOf("25") }
    val noSales = remember { mutableStateOf(false) }; val compare = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf<JSONObject?>(null) }; val selected = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }; val notice = remember { mutableStateOf<String?>(null) }
    // CSV bytes from the last export, held until the save picker answers.
    val exportBytes = remember { mutableStateOf<ByteArray?>(null) }
    // The picked file gets the bytes held since the export; cancelling the picker drops them.
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val bytes = exportBytes.value
        // Cleared before the branch, so a later picker result can never write the same bytes
        // again.
        exportBytes.value = null
        // With nothing to write, exporting ends here; otherwise it ends in the finally block of
        // the write.
        if (uri == null || bytes == null) exporting.value = false
        else scope.launch { try { writeProductTradeFile(context, uri, bytes); notice.value = "Export saved." } catch (e: Exception) { error.value = e.message } finally { exporting.value = false } }
    }
    // Keyed on page and refresh only: filters are read when Run (or a page change) loads.
    LaunchedEffect(page.intValue, refresh.intValue) {
        // The old report stays in place during the reload, so previous rows stay visible while
        // busy.
        busy.value = true; error.value = null
        try {
            // A response that is not an object fails the cast; the exception falls into the
            // generic catch and its message goes to error.
            report.value = vm.api(productTradeApi + reportQuery(from, to, storeId, query, supplierId, category, brand, rank, noSales, compare, page, size)) as JSONObject
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
    // All lists below are derived from the last successful report and are empty until the first
    // load succeeds.
    val data = report.value
    // The blank id comes first and stands for every store. For example, stores [{id: 7, name:
    // North}] gives ["" to "All authorized stores", "7" to "North"].
    val stores = listOf("" to "All authorized stores") + data?.optJSONArray("stores")?.asObjects().orEmpty().map { it.customerText("id") to it.customerText("name") }
    // Suppliers are filtered on the device by name; a blank search matches every name, because
    // contains("") is true.
    val suppliers = listOf("" to "All suppliers") + data?.optJSONArray("suppliers")?.asObjects().orEmpty()
        .filter { it.customerText("name").contains(supplierSearch.value.trim(), ignoreCase = true) }.map { it.customerText("id") to it.customerText("name") }
    val rows = data?.optJSONArray("content")?.asObjects().orEmpty()
    // Filters, actions, status, totals, notes, rows and the pager are all items of one lazy list,
    // so the whole screen scrolls as one.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each helper item object is invoked with the item scope of the list.
        item { ProductTradeHeaderItem(back, refresh, busy, exporting).invoke(this) }
        item {
            // Text filters only take effect on the next load, because the effect is not keyed on
            // them.
            Entry("Product, SKU or barcode", query.value, { query.value = it }, enabled = !busy.value)
            Entry("Category", category.value, { category.value = it }, enabled = !busy.value)
            Entry("Brand", brand.value, { brand.value = it }, enabled = !busy.value)
        }
        item { with(SupplierSearchItem(supplierSearch, supplierId, busy)) { Content() } }
        item { SupplierChoiceContent(suppliers, supplierId, busy, page) }
        item { with(StoreChoiceItem(stores, storeId, busy, page)) { Content() } }
        item { PeriodChoiceContent(today, period, busy, from, to, page) }
        // The date entries exist only for CUSTOM; other periods get their dates from periodDates.
        if (period.value == "CUSTOM") item { FromEntryContent(from, busy); ToEntryContent(to, busy) }
        item { ProductTradeRankAndSizeItem(rank, busy, page, size).invoke(this) }
        item { ProductTradeCheckItem(noSales, busy, page, compare).invoke(this) }
        // The actions item gets every filter and the export state, because it both triggers loads
        // and produces export bytes.
        item { ProductTradeActionsItem(today, vm, scope, saveFile, page, refresh, busy, query, category, brand, supplierSearch, supplierId, period, from, to, rank, noSales, compare, exporting, storeId, size, exportBytes, error) }
        item { ProductTradeStatusItem(report, error, notice, busy, exporting) }
        // The totals item appears only when the report has totals.
        data?.optJSONObject("totals")?.let { totals ->
            val margin = if (data.optBoolean("profitVisible") && totals.has("snapshotMargin")) money(totals.opt("snapshotMargin")) else null
            item { with(TotalsRowItem(TradeTotals(totals.opt("netSales"), totals.opt("acceptedPurchases"), totals.opt("salesRefunds"), margin))) { Content() } }
        }
        // The notes item is added only when the warnings array is present and has at least one
        // entry.
        if (data != null && (data.optJSONArray("warnings")?.length() ?: 0) > 0) item { with(ReportNotesItem(data)) { Content() } }
        // Held back while busy, so a reload does not flash the empty message.
        if (data != null && !busy.value && rows.isEmpty()) item { Text("No products match these filters.") }
        // Rows are keyed by skuCode; a blank code falls back to its position, for example "row-3".
        if (data != null) items(rows.size, key = { rows[it].customerText("skuCode").ifBlank { "row-$it" } }) { ProductTradeItemContent(rows, it, data, selected) }
        // Choosing a page writes page.intValue, which changes a key of the load effect and
        // reloads.
        data?.let { item { CustomerPager(page.intValue, it.optInt("totalPages"), !busy.value) { value -> page.intValue = value } } }
    }
    // A selected product opens a modal; closing it sets selected back to null.
    selected.value?.let { product ->
        CustomerModal(product.customerText("productName"), false, { selected.value = null }, { TextButton({ selected.value = null }) { Text("Close") } }) {
            // Lists every scalar field of the product; nested objects and arrays are skipped.
            product.keys().asSequence().filter { product.opt(it) !is JSONObject && product.opt(it) !is JSONArray }.forEach { key -> CustomerValue(human(key), product.customerText(key)) }
        }
    }
}
