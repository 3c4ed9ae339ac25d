package com.renvedex.erp.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.renvedex.erp.android.screens.shiftReportsPath
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shift & Z Reports: list Z reports for a date range with store, cashier and terminal filters, and open one. */
@RunWith(RobolectricTestRunner::class)
class ShiftReportsTest {
    @get:Rule val app = ErpAppRule()
    /**
     * Taken once per test instance, so the times built from it agree within a test.
     */
    private val today = LocalDate.now()

    /** Waits until the report list, scrolled as a user would, shows the text. */
    private fun seek(text: String, substring: Boolean = false) = app.compose.waitUntil(15_000) {
        // Every scrollable container is tried, because the text may sit in any of them.
        // performScrollToNode throws where nothing matches, and that only moves on to the next
        // container. The list is re-queried on each poll while it loads.
        app.compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
            runCatching { app.compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring)) }.isSuccess
        }
    }

    private fun open() {
        app.signIn()
        app.waitFor("Asha Admin")
        app.openModule("Sales", "Shift & Z Reports")
    }

    @Test
    fun listZReportsFilterByCashierAndOpenOne() {
        open()
        // The last 7 days of the active store (Main Street Store).
        seek("5 Z reports")
        // Substring match, because the row text holds the timestamp among other details.
        seek("${today}T11:00", substring = true)
        app.click("${today}T11:00", substring = true)
        app.waitFor("Shift Z Report")
        seek("Net advance movement")
        // Advances: 500 + 20 + 0 + 0 received, 100 + 150 applied.
        assertTrue(app.has("₹270"))
        app.compose.onNode(hasContentDescription("Back")).performClick()
        seek("5 Z reports")
        seek("Cashier")
        // Both filters are typed in lower case. The list drops from 5 to 3, and the admin's POS-1
        // shift leaves it.
        app.type("Cashier", "charan")
        app.type("Terminal", "pos-1")
        app.click("Load reports")
        seek("3 Z reports")
        assertFalse(app.has("Asha Admin · POS-1", substring = true))
    }

    @Test
    fun allAuthorizedStoresAndTheCashVariance() {
        open()
        seek("5 Z reports")
        seek("Active store")
        app.click("Active store")
        app.click("All authorized stores")
        app.click("Load reports")
        seek("8 Z reports")
        seek("City Mall Store")
        // The clerk's shift today: 1500 float less a 189 cash refund expected, 1300 counted.
        seek("-₹11")
    }

    @Test
    fun dateRangeRules() {
        val day = "2026-03-01"
        // A to date before the from date is refused.
        assertEquals("To date must be on or after From date.", assertThrows(IllegalArgumentException::class.java) { shiftReportsPath(day, "2026-02-28", "ACTIVE", "", "") }.message)
        // 2026-03-01 to 2027-03-02 is one year and a day, one day too long.
        assertEquals("Choose a date range of one year or less.", assertThrows(IllegalArgumentException::class.java) { shiftReportsPath(day, "2027-03-02", "ALL", "", "") }.message)
        // Exactly one year passes; blank filters are left out, others trimmed and encoded.
        assertEquals("/api/v1/reports/shifts?from=2026-03-01&to=2027-03-01&allAuthorized=false", shiftReportsPath(day, "2027-03-01", "ACTIVE", " ", ""))
        // A store id takes the place of allAuthorized. Spaces encode as %20, not +, and the
        // cashier is trimmed before encoding.
        assertEquals("/api/v1/reports/shifts?from=2026-03-01&to=2026-03-01&storeId=s%201&cashier=Asha%20A&terminal=POS-1", shiftReportsPath(day, day, "s 1", " Asha A ", "POS-1"))
    }
}
