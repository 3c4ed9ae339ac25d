/*
 * Part of the plain ERP stand-in (see ErpStub.kt): Z reports of closed cashier shifts (seed
 * "shifts"), totalled from the sales and returns that fall inside each shift.
 */
package stubs

import java.time.LocalDateTime
import org.json.JSONObject
import stubs.ErpStub.bad
import stubs.ErpStub.fail
import stubs.ErpStub.json
import stubs.ErpStub.num
import stubs.ErpStub.objects
import stubs.ErpStub.ofBusiness
import stubs.ErpStub.str

/** One shift's Z report: sales of its cashier and terminal and returns of its store between open and close. */
private fun zReport(c: ErpStub.Call, shift: JSONObject, store: JSONObject): JSONObject {
    val day = ErpStub.today().minusDays(shift.optLong("daysAgo"))
    val opened = LocalDateTime.parse("${day}T${str(shift, "opened") ?: "09:00"}:00")
    val closed = LocalDateTime.parse("${day}T${str(shift, "closed") ?: "21:00"}:00")
    fun inside(row: JSONObject, key: String) = str(row, "storeId") == str(store, "id") &&
        LocalDateTime.parse(str(row, key)!!).let { !it.isBefore(opened) && !it.isAfter(closed) }
    val sales = ofBusiness("sales", c).filter { str(it, "status") == "COMPLETED" && inside(it, "completedAt") && str(it, "cashier") == str(shift, "cashier") && str(it, "terminal") == str(shift, "terminal") }
    val returns = ofBusiness("returns", c).filter { str(it, "status") == "COMPLETED" && inside(it, "createdAt") }
    val tenders = sales.flatMap { objects(it.optJSONArray("tenders")) }
    fun paid(vararg modes: String) = tenders.filter { str(it, "mode") in modes }.sumOf { it.optDouble("amount", 0.0) }
    val gross = sales.sumOf { it.optDouble("grossAmount") }
    val discounts = sales.sumOf { it.optDouble("discountAmount") }
    val refunds = returns.sumOf { it.optDouble("refundAmount", 0.0) }
    val cash = paid("CASH"); val card = paid("CARD")
    val expected = shift.optDouble("openingFloat", 0.0) + cash - returns.filter { str(it, "refundMode") == "CASH" }.sumOf { it.optDouble("refundAmount", 0.0) }
    val counted = shift.optDouble("countedCash", expected)
    val cashier = ofBusiness("users", c).firstOrNull { str(it, "username") == str(shift, "cashier") }?.let { str(it, "displayName") } ?: str(shift, "cashier")
    val report = json(
        "shiftId" to str(shift, "id"), "storeId" to str(store, "id"), "storeName" to str(store, "name"), "cashier" to cashier, "terminal" to str(shift, "terminal"),
        "openedAt" to opened.toString(), "closedAt" to closed.toString(),
        "grossSales" to num(gross), "discounts" to num(discounts), "returns" to num(refunds), "netSales" to num(gross - discounts - refunds),
        "cashSales" to num(cash), "cardSales" to num(card), "otherSales" to num(tenders.sumOf { it.optDouble("amount", 0.0) } - cash - card),
        "openingFloat" to num(shift.optDouble("openingFloat", 0.0)), "expectedCash" to num(expected), "countedCash" to num(counted), "cashVariance" to num(counted - expected),
        "taxableAmount" to num(gross - discounts - refunds), "taxAmount" to 0,
    )
    // Advance movements are kept on the shift as counted at close.
    for (key in listOf("advanceReceived", "advanceRetainedChange", "advanceRestoredReturns", "advanceCreditNotes", "advanceAppliedPreviousDue", "advanceAppliedCurrentSales"))
        report.put(key, num(shift.optDouble(key, 0.0)))
    return report
}

internal fun ErpStub.shiftRoutes() {
    get("/api/v1/reports/shifts", need = "POS_Z_REPORT_VIEW") { c ->
        val from = date(c, "from") ?: bad("VALIDATION_FAILED", "Choose the from date.")
        val to = date(c, "to") ?: bad("VALIDATION_FAILED", "Choose the to date.")
        if (to.isBefore(from)) bad("INVALID_DATE_RANGE", "To date must be on or after From date.")
        if (to.isAfter(from.plusYears(1))) bad("INVALID_DATE_RANGE", "Choose a date range of one year or less.")
        val authorized = authorizedStores(c, "POS_Z_REPORT_VIEW")
        val stores = when {
            c.q("storeId") != null -> listOf(authorized.firstOrNull { str(it, "id") == c.q("storeId") } ?: fail(403, "STORE_NOT_AUTHORIZED", "You cannot view Z reports of this store."))
            c.q("allAuthorized") == "true" -> authorized
            else -> listOf(c.store)
        }
        val reports = ofBusiness("shifts", c).mapNotNull { shift ->
            val store = stores.firstOrNull { str(it, "code") == str(shift, "storeCode") } ?: return@mapNotNull null
            val day = today().minusDays(shift.optLong("daysAgo"))
            if (day.isBefore(from) || day.isAfter(to)) null else zReport(c, shift, store)
        }.filter { r ->
            // The cashier filter matches part of the cashier's name or username; the terminal its whole code.
            val shift = ofBusiness("shifts", c).first { str(it, "id") == str(r, "shiftId") }
            (c.q("cashier")?.let { q -> str(r, "cashier")!!.contains(q, ignoreCase = true) || str(shift, "cashier")!!.contains(q, ignoreCase = true) } ?: true) &&
                (c.q("terminal")?.let { q -> str(r, "terminal").equals(q, ignoreCase = true) } ?: true)
        }.sortedByDescending { str(it, "closedAt") }.take(1000)
        json("from" to from.toString(), "to" to to.toString(), "reports" to reports)
    }
}
