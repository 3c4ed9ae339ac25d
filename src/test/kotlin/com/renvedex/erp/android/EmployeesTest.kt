/*
 * Runs the employee module screens end to end under Robolectric at a fixed phone size, and checks
 * ScreenCatalog, Endpoint, defaults and validate directly. open signs in as the default user and
 * waits for the shared Employee Management heading. pick switches the viewed employee by clicking
 * the picker's current label, so it must run while the signed-in employee is still chosen. review
 * presses the review button and then Confirm. Many actions end in a Details result dialog that the
 * test closes before checking the table underneath.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.renvedex.erp.android.screens.Endpoint
import com.renvedex.erp.android.screens.ScreenCatalog
import com.renvedex.erp.android.screens.defaults
import com.renvedex.erp.android.screens.validate
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A common phone screen, so that tall dialogs fit as they do on a device.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class EmployeesTest {
    /**
     * A fresh ErpStub and activity are set up for each test through ErpAppRule.
     */
    @get:Rule val app = ErpAppRule()

    private fun open(module: String) {
        app.signIn()
        app.openModule("Employees", module)
        app.waitFor("Employee Management")
    }

    /** Picks another employee through the reference picker. */
    private fun pick(name: String) {
        // This is the current selection's label, so the helper works only while the signed-in
        // employee is still chosen.
        app.click("Asha Admin")
        app.waitFor("Select employee")
        app.click(name)
        // Waits for the picker title to go so that later clicks do not land in its list.
        app.compose.waitUntil(10_000) { !app.has("Select employee") }
    }

    private fun clearAndType(label: String, value: String) {
        app.waitFor(label)
        // Clears first because type only adds text; the label must name exactly one editable
        // field.
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        app.type(label, value)
    }

    /** Runs an action sheet: its review button, then the confirmation. */
    private fun review(label: String) {
        // The review button's text is built from the label, and Confirm then sends the action.
        app.click("Review & $label")
        app.click("Confirm")
    }

    @Test
    fun pickTheEmployeeAndMonth() {
        open("My Dashboard")
        // The signed-in employee shows 9.00 h in total and 1.00 h of closed-session time; the
        // picked employee shows 10.00 h and 2.00 h.
        app.waitFor("9.00 h")
        assertTrue(app.has("Closed-session working time") && app.has("1.00 h"))
        pick("Charan Clerk")
        app.waitFor("10.00 h")
        assertTrue(app.has("2.00 h"))
        clearAndType("Month", YearMonth.now().minusMonths(1).toString())
        app.click("Load")
        // Last month has no hours, so after Load the old total must vanish and 0.00 h must appear.
        // Checking both keeps the wait from passing on the stale screen.
        app.compose.waitUntil(10_000) { !app.has("10.00 h") && app.has("0.00 h") }
    }

    @Test
    fun attendanceTablesAndClockIn() {
        open("Attendance & Overtime")
        app.waitFor("Request correction")
        assertTrue(app.has("Request OT") && app.has("Clock out") && app.has("Work date"))
        // Clock in opens a sheet showing the IN direction. After confirming and closing the
        // result, the table shows the open session as Not clocked out.
        app.click("Clock in")
        app.waitFor("IN")
        review("Clock")
        app.waitFor("Details")
        app.click("Close")
        app.waitFor("Not clocked out")
    }

    @Test
    fun requestOvertimeAndACorrection() {
        open("Attendance & Overtime")
        app.click("Request OT")
        app.waitFor("Submit OT request")
        app.type("Reason", "Inventory count")
        app.click("Submit request")
        app.waitFor("Cancel")
        // The overtime sheet submits with only a reason added, and the new request lists 60 and
        // PENDING.
        assertTrue(app.has("60") && app.has("PENDING"))
        app.click("Request correction")
        app.waitFor("Submit correction request")
        app.type("Net corrected minutes", "540")
        app.type("Reason", "Forgot to clock out on time")
        app.click("Submit request")
        app.waitFor("CORRECTION")
        // Each of the two pending requests, overtime and correction, has its own Cancel button.
        assertEquals(2, app.compose.onAllNodes(hasText("Cancel") and hasClickAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun rowDecisionsOnAnotherEmployeesRequest() {
        open("Attendance & Overtime")
        app.waitFor("Request correction")
        pick("Charan Clerk")
        // 120 marks the other employee's request. Once it is approved, the row drops its Reject
        // choice.
        app.waitFor("120")
        app.click("Approve")
        // Allows a longer wait than the default 15 seconds for the approved status.
        app.waitFor("APPROVED", timeout = 30_000)
        assertFalse(app.has("Reject"))
    }

    @Test
    fun applyForLeaveWithTheDateAndReasonChecks() {
        open("Leave Requests")
        app.click("Apply for leave")
        app.waitFor("Submit leave request")
        // The checks fire one at a time: first a missing reason, then a To before From (with From
        // left at its default), then a To that is not a date.
        app.click("Submit request")
        app.waitFor("Enter a reason for leave.")
        clearAndType("To *", LocalDate.now().minusDays(1).toString())
        app.type("Reason *", "Doctor visit")
        app.click("Submit request")
        app.waitFor("To date cannot be before From date.")
        clearAndType("To *", "tomorrow")
        app.click("Submit request")
        app.waitFor("Use dates in YYYY-MM-DD format.")
        clearAndType("To *", LocalDate.now().toString())
        // Switching to half day makes the request 0.5 days of LEAVE_PAID.
        app.click("Full day(s)")
        app.click("Half day")
        app.click("Submit request")
        app.waitFor("Details")
        assertTrue(app.has("LEAVE_PAID") && app.has("0.5"))
        app.click("Close")
        app.waitFor("Kind: LEAVE_PAID")
    }

    @Test
    fun leaveDecision() {
        open("Leave Requests")
        app.waitFor("Asha Admin")
        pick("Charan Clerk")
        app.waitFor("Kind: LEAVE_PAID")
        // Only leave requests are listed here, not overtime ones.
        assertFalse(app.has("Kind: OT"))
        app.click("Decide")
        app.click("Select decision")
        app.click("APPROVED")
        review("Decide")
        app.waitFor("Details")
        assertTrue(app.has("APPROVED"))
    }

    @Test
    fun requestASalaryAdvanceWithTheAmountEmiAndMonthChecks() {
        open("Salary Advances & EMI")
        app.waitFor("Advances")
        app.click("Request advance")
        app.type("Amount", "10000")
        app.type("Monthly EMI", "12000")
        app.type("Reason", "Medical bills")
        // An EMI of 12000 is above the 10000 advance and is refused. 2500 passes, and then 2026-13
        // is refused as a month.
        app.click("Submit")
        app.waitFor("Enter a positive monthly EMI not greater than the advance.")
        clearAndType("Monthly EMI", "2500")
        clearAndType("First deduction month (YYYY-MM)", "2026-13")
        app.click("Submit")
        app.waitFor("Use YYYY-MM for first deduction month.")
        // Next month is accepted as the first deduction month.
        clearAndType("First deduction month (YYYY-MM)", YearMonth.now().plusMonths(1).toString())
        app.click("Submit")
        app.waitFor("Details")
        assertTrue(app.has("ADVANCE") && app.has("2500"))
        app.click("Close")
        app.waitFor("Kind: ADVANCE")
    }

    @Test
    fun payrollRowsAndTheirActions() {
        open("Monthly Payroll")
        app.waitFor("Mark paid")
        app.click("Approve")
        review("Approve")
        // Approving an already approved record returns a refusal in the result dialog.
        app.waitFor("This record is approved; it cannot be changed that way.")
        app.click("Close")
        app.click("Mark paid")
        app.click("Review & Mark paid")
        // Reviewing without a reference is stopped before the confirm step.
        app.waitFor("Payment reference is required.")
        app.type("Payment reference *", "NEFT-7781")
        review("Mark paid")
        app.waitFor("NEFT-7781")
        app.click("Close")
        app.click("Salary slip")
        app.click("Open")
        app.waitFor("Net pay")
        // The slip shows the record as PAID after the payment above.
        assertTrue(app.has("Asha Admin") && app.has("PAID"))
    }

    @Test
    fun preparePayrollForAMonthWithNone() {
        open("Monthly Payroll")
        val month = YearMonth.now().minusMonths(1).toString()
        clearAndType("Month", month)
        app.click("Load")
        // Last month has no payroll; preparing it replaces the empty message with rows that offer
        // Recalculate.
        app.waitFor("No records for this month.")
        app.click("Prepare payroll")
        app.type("Month *", month)
        review("Prepare payroll")
        app.waitFor("Details")
        app.click("Close")
        app.waitFor("Recalculate")
        assertFalse(app.has("No records for this month."))
    }

    @Test
    fun catalogEntriesAccessUrlsDefaultsAndChecks() {
        val catalog = ScreenCatalog(ApplicationProvider.getApplicationContext())
        // With the three payroll permissions the catalog offers five endpoints; after dropping the
        // first, the rest are payroll, approve, pay and slip by method.
        assertEquals(listOf("payroll", "approve", "pay", "slip"), catalog.endpoints("Monthly Payroll", setOf("PAYROLL_PREPARE", "PAYROLL_APPROVE", "PAYROLL_PAY")).map { it.source.optString("method") }.drop(1))
        // EMPLOYEE_SELF alone opens no payroll endpoint, while the five POS permissions open nine.
        assertTrue(catalog.endpoints("Monthly Payroll", setOf("EMPLOYEE_SELF")).isEmpty())
        assertEquals(9, catalog.endpoints("Point of Sale", setOf("POS_VIEW", "POS_BILL_CREATE", "POS_DRAFT_MANAGE", "POS_Z_REPORT_VIEW", "POS_RECEIPT_VIEW")).size)
        val both = Endpoint(JSONObject("""{"id":"x","label":"X","path":"/a/{employeeId}/b/{month:[0-9-]+}","verb":"GET","permissions":["A","B"],"allPermissions":true}"""))
        // allPermissions true requires both A and B, so A alone is not allowed.
        assertFalse(both.allowed(setOf("A")))
        // Placeholders take encoded values ("e 1" becomes e%201), the pattern after the colon does
        // not reach the url, q is encoded, and the empty status is left out.
        assertEquals("/a/e%201/b/2026-01?q=a%20b", both.url(mapOf("employeeId" to "e 1", "month" to "2026-01"), JSONObject().put("q", "a b").put("status", "")))
        // A path value missing from the map fails with a prompt to select the employee.
        assertEquals("Select Employee first.", runCatching { both.url(mapOf("month" to "2026-01"), JSONObject()) }.exceptionOrNull()?.message)
        val fields = catalog.endpoints("Salary Advances & EMI", setOf("EMPLOYEE_SELF")).first { it.source.optString("method") == "request" }.fields
        // defaults fills kind as ADVANCE. Each put below changes this same body object, so every
        // check builds on the one before it.
        val body = defaults(fields)
        assertEquals("ADVANCE", body.getString("kind"))
        fun check(data: JSONObject) = runCatching { validate(fields, data) }.exceptionOrNull()?.message
        // validate reports the first broken rule: a missing amount, then a non-number, then a
        // month not in YYYY-MM form (2026-1), and null once all rules pass.
        assertEquals("Advance amount is required.", check(body))
        assertEquals("Enter a valid number for Advance amount.", check(body.put("quantity", "ten")))
        assertEquals("Use YYYY-MM for First deduction month.", check(body.put("quantity", 10).put("emi", 5).put("start_month", "2026-1").put("reason", "x")))
        assertEquals(null, check(body.put("start_month", "2026-01")))
    }
}
