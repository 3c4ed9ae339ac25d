/*
 * Part of the plain ERP stand-in (see ErpStub.kt): the customer report. A customer's bills are the
 * completed sales under its name, its returns those of its bills, its rewards the rows of
 * "rewardMovements" (daysAgo gives the date), all within the from/to range.
 */
package stubs

import java.time.LocalDate
import org.json.JSONObject
import stubs.ErpStub.Call

internal fun ErpStub.customerReportRoutes() {
    fun matches(customer: JSONObject, q: String) = listOf("fullName", "customerCode", "phone").any { str(customer, it)?.lowercase()?.contains(q.lowercase()) == true }
    /** A page of rows by the given page and size query parameters. */
    fun slice(rows: List<JSONObject>, c: Call, page: String, size: String): JSONObject {
        val n = (c.q(size)?.toIntOrNull() ?: 25).coerceIn(1, 100); val p = (c.q(page)?.toIntOrNull() ?: 0).coerceAtLeast(0)
        return json("content" to rows.drop(p * n).take(n), "totalElements" to rows.size, "number" to p, "size" to n, "hasNext" to ((p + 1) * n < rows.size))
    }

    get("/api/v1/reports/customers/search", need = "REPORT_CUSTOMER_VIEW") { c ->
        val q = c.q("q") ?: ""
        if (q.length < 2) bad("QUERY_TOO_SHORT", "Type at least 2 characters.")
        wrap(ofBusiness("customers", c).filter { matches(it, q) }.sortedBy { str(it, "fullName") }.take(20)
            .map { json("id" to str(it, "id"), "name" to str(it, "fullName"), "code" to str(it, "customerCode"), "phone" to str(it, "phone")) })
    }

    get("/api/v1/reports/customers/{id}", need = "REPORT_CUSTOMER_VIEW") { c ->
        val customer = ofBusiness("customers", c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("customer")
        val from = date(c, "from") ?: today().withDayOfMonth(1); val to = date(c, "to") ?: today()
        if (from.isAfter(to)) bad("INVALID_RANGE", "The start date is after the end date.")
        fun inRange(day: LocalDate) = !day.isBefore(from) && !day.isAfter(to)
        val name = str(customer, "fullName")
        val allSales = ofBusiness("sales", c).filter { str(it, "customerName") == name && str(it, "status") == "COMPLETED" }
        val sales = allSales.filter { inRange(LocalDate.parse(str(it, "businessDate"))) }.sortedByDescending { str(it, "completedAt") }
        val returns = ofBusiness("returns", c).filter { r -> str(r, "customerName") == name && inRange(LocalDate.parse(str(r, "businessDate"))) }.sortedByDescending { str(it, "createdAt") }
        val movements = rows("rewardMovements").filter { str(it, "customerId") == str(customer, "id") }.sortedByDescending { it.optLong("daysAgo", 0) }
        val rewards = movements.filter { inRange(today().minusDays(it.optLong("daysAgo"))) }.reversed()
        fun tendered(rows: List<JSONObject>, mode: String) = rows.flatMap { objects(it.optJSONArray("tenders")) }.filter { str(it, "mode") == mode }.sumOf { it.optDouble("amount", 0.0) }
        val net = sales.sumOf { it.optDouble("netAmount", 0.0) }
        val creditSales = allSales.filter { s -> objects(s.optJSONArray("tenders")).any { str(it, "mode") == "CREDIT" } }
        json(
            "customer" to json("id" to str(customer, "id"), "name" to name, "code" to str(customer, "customerCode"), "phone" to str(customer, "phone")),
            "from" to from.toString(), "to" to to.toString(),
            "overview" to json(
                "netSales" to num(net), "completedBills" to sales.size, "averageBill" to num(if (sales.isEmpty()) 0.0 else net / sales.size),
                "credit" to num(tendered(sales, "CREDIT")), "advance" to num(tendered(sales, "ADVANCE")),
                "rewardUse" to rewards.filter { it.optLong("delta") < 0 }.sumOf { -it.optLong("delta") }, "rewardEarned" to rewards.filter { it.optLong("delta") > 0 }.sumOf { it.optLong("delta") },
                "refunds" to num(returns.sumOf { it.optDouble("refundAmount", 0.0) }), "rewardBalance" to (movements.lastOrNull()?.opt("balanceAfter") ?: 0),
            ),
            "credit" to json("outstandingRemaining" to num(tendered(creditSales, "CREDIT")), "totalCredits" to creditSales.size, "openCredits" to creditSales.size),
            "advance" to json("balance" to customer.optDouble("advanceBalance", 0.0).let(::num)),
            "bills" to slice(sales.map { json("invoiceId" to str(it, "invoiceId"), "invoiceNumber" to str(it, "invoiceNumber"), "businessDate" to str(it, "businessDate"), "storeName" to str(it, "storeName"), "netAmount" to it.opt("netAmount")) }, c, "page", "size"),
            "returns" to slice(returns.map { json("returnId" to str(it, "returnId"), "returnNumber" to str(it, "returnNumber"), "invoiceNumber" to str(it, "invoiceNumber"), "refundAmount" to it.opt("refundAmount"), "reason" to str(it, "reason")) }, c, "page", "size"),
            "rewards" to slice(rewards.map { json("id" to str(it, "id"), "movementType" to str(it, "movementType"), "delta" to it.opt("delta"), "balanceAfter" to it.opt("balanceAfter"), "reason" to str(it, "reason")) }, c, "rewardPage", "rewardSize"),
        )
    }
}
