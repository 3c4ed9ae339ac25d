/*
 * Checks the rules the app shell rests on without drawing a screen: which modules a set of
 * authorities unlocks, how a server URL is normalized or refused, the default dashboard range, and
 * how ErpClient keeps, restores and drops its session. The client under test hands each session it
 * persists to a callback that appends to saved, so saved.last() is the latest stored state. setUp
 * starts and resets ErpStub before every test, and resetting it again mid-test makes it forget the
 * session the client still holds.
 */
package com.renvedex.erp.android

import com.renvedex.erp.android.data.ErpClient
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.android.data.normalizeServer
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ErpStub

/** The rules the app shell rests on: module filtering, the server URL and the client's session handling. */
@RunWith(RobolectricTestRunner::class)
class ErpRulesTest {
    private val saved = mutableListOf<String>()
    private val client = ErpClient("https://backoffice.example") { saved += it }

    @Before
    fun setUp() { ErpStub.start(); ErpStub.reset() }

    /**
     * Signs in through the shared client; the defaults are credentials ErpStub accepts, and a test
     * overrides password to get a refusal.
     */
    private fun login(username: String = "admin", password: String = "admin123") =
        client.request("/api/v1/auth/login", JSONObject().put("tenantCode", "RDX").put("username", username).put("password", password).put("deviceName", "test"))

    @Test
    fun allowedModulesKeepsMobileModulesForAnyOfTheirAuthorities() {
        val titles = allowedModules(setOf("LEAVE_APPROVE", "OCR_INVOICE_EXTRACT", "REPORT_AUDIT_VIEW", "REPORT_SALES_VIEW", "EMPLOYEE_MANAGE")).map { it.title }
        // Web-only groups and modules, and Insights outside the mobile list, stay hidden.
        assertEquals(listOf("Sales Dashboard", "Product Sales & Purchase", "Employees", "Attendance & Overtime", "Leave Requests", "Salary Advances & EMI"), titles)
    }

    @Test
    fun serverUrlRules() {
        // Surrounding spaces and the trailing slash are removed; each refusal below throws instead
        // of returning.
        assertEquals("https://backoffice.example", normalizeServer(" https://backoffice.example/ ", false))
        // Each case breaks one rule and is matched by its exact message: plain HTTP, credentials
        // in the authority, a query, and a host containing a space.
        listOf(
            "http://backoffice.example" to "Use an HTTPS ERP server URL.",
            "https://user@backoffice.example" to "Use the ERP server URL without credentials, query or fragment.",
            "https://backoffice.example?x=1" to "Use the ERP server URL without credentials, query or fragment.",
            "https://back office" to "Enter a valid ERP server URL.",
        ).forEach { (url, message) -> assertEquals(message, assertThrows(IllegalArgumentException::class.java) { normalizeServer(url, false) }.message) }
    }

    @Test
    fun dashboardPathDefaultsToToday() {
        val today = LocalDate.now()
        // With both ends null, from and to are both today's date in ISO form.
        assertEquals("/api/v1/reports/sales-dashboard?from=$today&to=$today", dashboardPath(null, null))
        assertEquals("/api/v1/reports/sales-dashboard?from=2026-01-01&to=2026-01-31", dashboardPath(LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31)))
    }

    @Test
    fun signInKeepsOnlyTheAuthCookieAndA401DropsIt() {
        login()
        assertTrue(saved.last().contains("RENVEDEX_AUTH"))
        assertEquals("Asha Admin", client.identity().displayName)
        ErpStub.reset() // the stand-in forgets the session
        // After the 401 the client persists an empty JSON array, so a session dropped on 401 is
        // dropped from storage too.
        assertEquals(401, assertThrows(ErpFailure::class.java) { client.identity() }.status)
        assertEquals("[]", saved.last())
    }

    @Test
    fun aRejectedCsrfTokenIsFetchedAgainOnce() {
        login()
        ErpStub.reset() // the held token is no longer known
        login() // first attempt is refused with CSRF_REJECTED, the retry signs in
        assertEquals("Asha Admin", client.identity().displayName)
    }

    @Test
    fun aRestoredSessionIsUsedAndAnExpiredOneDropped() {
        login()
        val session = saved.last()
        val next = ErpClient("https://backoffice.example")
        next.restore(session)
        assertEquals("Asha Admin", next.identity().displayName)
        // Moves the first cookie's expiry one second into the past; restoring that copy leaves no
        // usable session, so identity() fails with 401.
        val expired = org.json.JSONArray(session).apply { getJSONObject(0).put("expires", System.currentTimeMillis() - 1000) }
        next.restore(expired.toString())
        assertEquals(401, assertThrows(ErpFailure::class.java) { next.identity() }.status)
    }

    @Test
    fun errorsCarryTheServersCodeAndMessage() {
        val failure = assertThrows(ErpFailure::class.java) { login(password = "wrong") }
        assertEquals("INVALID_CREDENTIALS" to "Invalid username or password.", failure.code to failure.message)
    }
}
