/*
 * Part of the plain ERP stand-in (see ErpStub.kt): the Employees calls. Seed collections
 * "employees", "attendance" (sessions), "employeeRequests" (leave, advance, OT, correction),
 * "advances" and "payroll"; seed rows give daysAgo / monthsAgo, resolved against today once.
 */
package stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private val workZone: ZoneId = ZoneId.of("Asia/Kolkata")
private const val STANDARD_MINUTES = 480
private const val MANAGERS = "EMPLOYEE_MANAGE|SALARY_VIEW|ADVANCE_APPROVE|ADVANCE_PAY|PAYROLL_PREPARE|PAYROLL_APPROVE|PAYROLL_PAY|ATTENDANCE_VIEW_TEAM|ATTENDANCE_APPROVE|LEAVE_APPROVE|OVERTIME_APPROVE"

/** Rows of a collection for the session's business, with seed-relative dates made absolute. */
private fun ErpStub.staff(name: String, c: ErpStub.Call): List<JSONObject> = rows(name).onEach { row ->
    if (row.has("daysAgo")) {
        val day = today().minusDays(row.optLong("daysAgo")); row.remove("daysAgo")
        for (key in listOf("clock_in", "clock_out")) str(row, key)?.takeIf { it.length == 5 }?.let { row.put(key, day.atTime(java.time.LocalTime.parse(it)).atZone(workZone).toInstant().toString()) }
        if (name == "employeeRequests") { if (!row.has("from_date")) row.put("from_date", day.toString()); if (!row.has("to_date")) row.put("to_date", day.toString()) }
    }
    if (row.has("monthsAgo")) { row.put("salary_month", YearMonth.from(today()).minusMonths(row.optLong("monthsAgo")).toString()); row.remove("monthsAgo") }
}.filter { str(it, "businessCode") == c.s.businessCode }

/** A stored row as the app sees it, without the stand-in's business key. */
private fun view(row: JSONObject) = JSONObject(row.toString()).apply { remove("businessCode") }

private fun ErpStub.employee(c: ErpStub.Call, id: String?): JSONObject = staff("employees", c).firstOrNull { str(it, "id") == id } ?: notFound("employee")
private fun ErpStub.ownEmployee(c: ErpStub.Call): JSONObject =
    staff("employees", c).firstOrNull { str(it, "user_id") == c.s.userId } ?: fail(409, "NO_EMPLOYEE_PROFILE", "No employee profile is linked to your login in this store.")
private fun ErpStub.seeEmployee(c: ErpStub.Call, e: JSONObject) { if (str(e, "user_id") != c.s.userId && !c.has(MANAGERS)) fail(403, "ACCESS_DENIED", "You may only see your own employee records.") }
private fun ErpStub.request(c: ErpStub.Call, id: String?): JSONObject = staff("employeeRequests", c).firstOrNull { str(it, "id") == id } ?: notFound("request")
private fun ErpStub.payrollRow(c: ErpStub.Call): JSONObject = staff("payroll", c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("payroll record")
private fun state(row: JSONObject, vararg allowed: String) { val s = row.optString("status"); if (s !in allowed) ErpStub.fail(409, "INVALID_STATE", "This record is ${s.lowercase()}; it cannot be changed that way.") }

private fun minutes(session: JSONObject): Long? =
    ErpStub.str(session, "clock_out")?.let { Duration.between(Instant.parse(ErpStub.str(session, "clock_in")), Instant.parse(it)).toMinutes() }
private fun workDate(session: JSONObject): String = Instant.parse(ErpStub.str(session, "clock_in")).atZone(workZone).toLocalDate().toString()

/** Attendance sessions of an employee in a month, and per-day net and extra minutes of closed sessions. */
private fun ErpStub.days(c: ErpStub.Call, e: JSONObject, month: YearMonth): Pair<List<JSONObject>, List<JSONObject>> {
    val sessions = staff("attendance", c).filter { str(it, "employee_id") == str(e, "id") && YearMonth.from(LocalDate.parse(workDate(it))) == month }
        .map { JSONObject(it.toString()).put("work_date", workDate(it)) }
    val days = sessions.groupBy { str(it, "work_date")!! }.toSortedMap().map { (date, list) ->
        val net = list.sumOf { minutes(it) ?: 0L }
        json("id" to "${str(e, "id")}:$date", "work_date" to date, "net_minutes" to net, "extra_minutes" to maxOf(0L, net - STANDARD_MINUTES))
    }
    return sessions to days
}

private fun ErpStub.payrollFor(c: ErpStub.Call, e: JSONObject, row: JSONObject): JSONObject {
    val gross = e.optDouble("monthly_salary", 0.0)
    val emi = staff("advances", c).filter { str(it, "employee_id") == str(e, "id") && it.optDouble("balance", 0.0) > 0 && str(it, "start_month")!! <= str(row, "salary_month")!! }.sumOf { minOf(it.optDouble("emi"), it.optDouble("balance")) }
    return row.put("gross", num(gross)).put("deductions", num(emi)).put("net_pay", num(gross - emi))
}

internal fun ErpStub.employeeRoutes() {
    get("/api/v1/employees", need = "EMPLOYEE_SELF|$MANAGERS") { c ->
        JSONArray(staff("employees", c).filter { c.has(MANAGERS) || str(it, "user_id") == c.s.userId }.map(::view))
    }
    get("/api/v1/employees/{id}/dashboard", need = "EMPLOYEE_SELF|$MANAGERS") { c ->
        val e = employee(c, c.p("id")); seeEmployee(c, e)
        val month = c.q("month")?.let { runCatching { YearMonth.parse(it) }.getOrNull() } ?: bad("INVALID_MONTH", "Use the YYYY-MM form for month.")
        val (sessions, days) = days(c, e, month)
        val requests = staff("employeeRequests", c).filter { str(it, "employee_id") == str(e, "id") && YearMonth.from(LocalDate.parse(str(it, "from_date"))) == month }.reversed()
        json(
            "employee" to view(e), "attendance" to sessions.map(::view), "days" to days, "requests" to requests.map(::view),
            "advances" to staff("advances", c).filter { str(it, "employee_id") == str(e, "id") }.map(::view),
            "payroll" to staff("payroll", c).filter { str(it, "employee_id") == str(e, "id") && str(it, "salary_month") == month.toString() }.map(::view),
            "policies" to json("standard_minutes" to STANDARD_MINUTES, "time_zone" to workZone.id),
        )
    }
    post("/api/v1/employees/requests", need = "EMPLOYEE_SELF") { c ->
        val e = ownEmployee(c); val b = c.body
        val reason = str(b, "reason")?.trim() ?: bad("REASON_REQUIRED", "Enter a reason.")
        val row = json("businessCode" to c.s.businessCode, "employee_id" to str(e, "id"), "kind" to str(b, "kind"), "status" to "PENDING", "requested_by" to c.s.userId, "reason" to reason)
        when (str(b, "kind")) {
            "LEAVE_PAID", "LEAVE_UNPAID" -> {
                val from = runCatching { LocalDate.parse(str(b, "from_date")) }.getOrNull(); val to = runCatching { LocalDate.parse(str(b, "to_date")) }.getOrNull()
                if (from == null || to == null) bad("INVALID_DATE", "Use dates in YYYY-MM-DD format.")
                if (to.isBefore(from)) bad("INVALID_RANGE", "To date cannot be before From date.")
                val days = Duration.between(from.atStartOfDay(), to.plusDays(1).atStartOfDay()).toDays().toDouble()
                row.put("quantity", num(if (b.optBoolean("half_day")) days / 2 else days)).put("from_date", from.toString()).put("to_date", to.toString()).put("half_day", b.optBoolean("half_day"))
            }
            "ADVANCE" -> {
                val amount = b.optDouble("quantity", Double.NaN); val emi = b.optDouble("emi", Double.NaN)
                if (!(amount > 0)) bad("INVALID_AMOUNT", "Enter a positive advance amount.")
                if (!(emi > 0) || emi > amount) bad("INVALID_EMI", "Enter a positive monthly EMI not greater than the advance.")
                val start = runCatching { YearMonth.parse(str(b, "start_month")) }.getOrNull() ?: bad("INVALID_MONTH", "Use YYYY-MM for first deduction month.")
                row.put("quantity", num(amount)).put("emi", num(emi)).put("start_month", start.toString()).put("from_date", today().toString()).put("to_date", today().toString())
            }
            else -> bad("INVALID_KIND", "Choose leave or advance.")
        }
        view(insert("employeeRequests", row))
    }
    // Leave and advance decisions; the requester never decides their own request.
    post("/api/v1/employees/requests/{id}/decision", need = "LEAVE_APPROVE|ADVANCE_APPROVE|OVERTIME_APPROVE|ATTENDANCE_APPROVE") { c ->
        val r = request(c, c.p("id")); decide(c, r, str(c.body, "decision")); str(c.body, "note")?.let { r.put("note", it) }; view(r)
    }
    post("/api/v1/employees/requests/{id}/pay-advance", need = "ADVANCE_PAY") { c ->
        val r = request(c, c.p("id"))
        if (str(r, "kind") != "ADVANCE") bad("NOT_AN_ADVANCE", "Only advance requests are paid out.")
        state(r, "APPROVED")
        val reference = str(c.body, "payment_reference") ?: bad("REFERENCE_REQUIRED", "Enter the payment reference.")
        insert("advances", json("businessCode" to c.s.businessCode, "employee_id" to str(r, "employee_id"), "request_id" to str(r, "id"), "status" to "ACTIVE",
            "amount" to r.opt("quantity"), "emi" to r.opt("emi"), "balance" to r.opt("quantity"), "start_month" to str(r, "start_month"), "payment_reference" to reference))
        view(r.put("status", "PAID").put("payment_reference", reference))
    }
    // Attendance requests: submit a draft or raise OT on a day / a correction on a session; cancel,
    // approve or reject a pending one.
    post("/api/v1/employees/transitions/{kind}/{id}/{action}", need = "EMPLOYEE_SELF|ATTENDANCE_APPROVE|OVERTIME_APPROVE") { c ->
        val kind = c.p("kind").uppercase()
        val existing = staff("employeeRequests", c).firstOrNull { str(it, "id") == c.p("id") }
        view(when (c.p("action")) {
            "submit" -> if (existing != null) {
                if (str(existing, "requested_by") != c.s.userId) fail(403, "ACCESS_DENIED", "Only the requester may submit this request.")
                state(existing, "DRAFT"); existing.put("status", "PENDING")
            } else {
                val e = ownEmployee(c)
                val reason = str(c.body, "reason")?.trim() ?: bad("REASON_REQUIRED", "Enter a reason.")
                val row = json("businessCode" to c.s.businessCode, "employee_id" to str(e, "id"), "kind" to kind, "status" to "PENDING", "requested_by" to c.s.userId, "reason" to reason)
                when (kind) {
                    "OT" -> {
                        val date = c.p("id").substringAfter(':')
                        if (c.p("id").substringBefore(':') != str(e, "id") || runCatching { LocalDate.parse(date) }.isFailure) notFound("working day")
                        val quantity = c.body.opt("quantity")?.toString()?.toDoubleOrNull()?.takeIf { it > 0 } ?: bad("INVALID_QUANTITY", "Enter the OT minutes.")
                        row.put("quantity", num(quantity)).put("uom", str(c.body, "uom") ?: "MIN").put("work_date", date).put("from_date", date).put("to_date", date)
                    }
                    "CORRECTION" -> {
                        val session = staff("attendance", c).firstOrNull { str(it, "id") == c.p("id") && str(it, "employee_id") == str(e, "id") } ?: notFound("attendance session")
                        val payload = c.body.optJSONObject("payload") ?: bad("PAYLOAD_REQUIRED", "Send the corrected times.")
                        for (key in listOf("clock_in", "clock_out")) if (runCatching { Instant.parse(str(payload, key)) }.isFailure) bad("INVALID_TIME", "Enter the corrected times as date and time.")
                        row.put("attendance_id", str(session, "id")).put("payload", payload).put("quantity", payload.opt("net_minutes") ?: JSONObject.NULL).put("from_date", workDate(session)).put("to_date", workDate(session))
                    }
                    else -> bad("INVALID_KIND", "Only OT and CORRECTION requests are raised here.")
                }
                insert("employeeRequests", row)
            }
            "cancel" -> {
                val r = existing ?: notFound("request")
                if (str(r, "requested_by") != c.s.userId) fail(403, "ACCESS_DENIED", "Only the requester may cancel this request.")
                state(r, "PENDING"); r.put("status", "CANCELLED")
            }
            "approve", "reject" -> { val r = existing ?: notFound("request"); decide(c, r, if (c.p("action") == "approve") "APPROVED" else "REJECTED"); r }
            else -> bad("INVALID_ACTION", "Unknown action.")
        })
    }
    post("/api/v1/employees/clock/{action}", need = "EMPLOYEE_SELF") { c ->
        val e = ownEmployee(c)
        val open = staff("attendance", c).firstOrNull { str(it, "employee_id") == str(e, "id") && str(it, "clock_out") == null }
        val at = Instant.ofEpochMilli(now()).toString()
        view(when (c.p("action")) {
            "IN" -> if (open != null) fail(409, "ALREADY_CLOCKED_IN", "You are already clocked in.") else insert("attendance", json("businessCode" to c.s.businessCode, "employee_id" to str(e, "id"), "clock_in" to at, "clock_out" to null))
            "OUT" -> (open ?: fail(409, "NOT_CLOCKED_IN", "You are not clocked in.")).put("clock_out", at)
            "BREAK_START" -> (open ?: fail(409, "NOT_CLOCKED_IN", "You are not clocked in.")).also { if (str(it, "break_start") != null && str(it, "break_end") == null) fail(409, "ON_BREAK", "You are already on a break.") }.put("break_start", at).put("break_end", JSONObject.NULL)
            "BREAK_END" -> (open?.takeIf { str(it, "break_start") != null && str(it, "break_end") == null } ?: fail(409, "NOT_ON_BREAK", "You are not on a break.")).put("break_end", at)
            else -> bad("INVALID_ACTION", "Use IN, OUT, BREAK_START or BREAK_END.")
        })
    }
    post("/api/v1/employees/payroll/prepare", need = "PAYROLL_PREPARE") { c ->
        val month = runCatching { YearMonth.parse(str(c.body, "month")) }.getOrNull()?.toString() ?: bad("INVALID_MONTH", "Use YYYY-MM for month.")
        val made = staff("employees", c).filter { e -> staff("payroll", c).none { str(it, "employee_id") == str(e, "id") && str(it, "salary_month") == month } }
            .map { e -> insert("payroll", payrollFor(c, e, json("salary_month" to month, "status" to "PREPARED", "businessCode" to c.s.businessCode, "employee_id" to str(e, "id")))) }
        json("prepared" to made.size, "salary_month" to month)
    }
    post("/api/v1/employees/payroll/{id}/recalculate", need = "PAYROLL_PREPARE") { c -> val p = payrollRow(c); state(p, "PREPARED"); view(payrollFor(c, employee(c, str(p, "employee_id")), p)) }
    post("/api/v1/employees/payroll/{id}/approve", need = "PAYROLL_APPROVE") { c -> val p = payrollRow(c); state(p, "PREPARED"); view(p.put("status", "APPROVED").put("approved_by", c.s.userId)) }
    post("/api/v1/employees/payroll/{id}/pay", need = "PAYROLL_PAY") { c ->
        val p = payrollRow(c); state(p, "APPROVED")
        val reference = str(c.body, "payment_reference") ?: bad("REFERENCE_REQUIRED", "Enter the payment reference.")
        // Paying a month takes its EMI off each running advance.
        staff("advances", c).filter { str(it, "employee_id") == str(p, "employee_id") && it.optDouble("balance", 0.0) > 0 && str(it, "start_month")!! <= str(p, "salary_month")!! }
            .forEach { a -> a.put("balance", num(a.optDouble("balance") - minOf(a.optDouble("emi"), a.optDouble("balance")))) }
        view(p.put("status", "PAID").put("payment_reference", reference))
    }
    get("/api/v1/employees/payroll/{id}/slip", need = "SALARY_VIEW|PAYROLL_PAY") { c ->
        val p = payrollRow(c); state(p, "APPROVED", "PAID"); val e = employee(c, str(p, "employee_id"))
        json("name" to str(e, "name"), "employee_code" to str(e, "employee_code"), "salary_month" to str(p, "salary_month"), "status" to str(p, "status"),
            "gross" to p.opt("gross"), "deductions" to p.opt("deductions"), "net_pay" to p.opt("net_pay"), "payment_reference" to str(p, "payment_reference"))
    }
}

/** Applies APPROVED or REJECTED to a pending request, checked against the kind's approval authority. */
private fun ErpStub.decide(c: ErpStub.Call, r: JSONObject, decision: String?) {
    if (decision != "APPROVED" && decision != "REJECTED") bad("INVALID_DECISION", "Choose APPROVED or REJECTED.")
    val need = when { str(r, "kind")!!.startsWith("LEAVE") -> "LEAVE_APPROVE"; str(r, "kind") == "ADVANCE" -> "ADVANCE_APPROVE"; str(r, "kind") == "OT" -> "OVERTIME_APPROVE"; else -> "ATTENDANCE_APPROVE" }
    if (!c.has(need)) fail(403, "ACCESS_DENIED", "You do not have permission for this action.")
    if (str(r, "requested_by") == c.s.userId) fail(403, "OWN_REQUEST", "You cannot decide your own request.")
    state(r, "PENDING")
    r.put("status", decision).put("decided_by", c.s.userId)
    // An approved correction replaces the session's times.
    if (decision == "APPROVED" && str(r, "kind") == "CORRECTION") find("attendance", str(r, "attendance_id"))?.let { s ->
        val p = r.getJSONObject("payload"); s.put("clock_in", str(p, "clock_in")).put("clock_out", str(p, "clock_out"))
    }
}
