/*
 * Checks the Sales Dashboard under ErpAppRule on a tall screen: each test signs in, opens Insights
 * › Sales Dashboard and waits for today's net figure of ₹2,820 before it switches periods or tabs.
 * The period helper clicks the label of the period now showing and then the one to move to, so
 * callers must pass the label that is currently shown.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sales Dashboard: the overview for each period, invoice evidence and return evidence. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class SalesDashboardTest {
    @get:Rule val app = ErpAppRule()

    private fun period(current: String, next: String) { app.click(current); app.click(next) }

    /**
     * Replaces the whole text of the field with that label, so an earlier value never mixes with
     * the new one.
     */
    private fun replace(label: String, value: String) =
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test
    fun overviewForEachPeriod() {
        app.signIn()
        app.openModule("Insights", "Sales Dashboard")
        // Today, both stores: 3 bills worth 3009 less the 189 refunded today.
        app.waitFor("₹2,820")
        assertTrue(app.has("Gross sales") && app.has("₹3,084"))
        period("Today", "Yesterday")
        app.waitFor("₹2,241")
        period("Yesterday", "Last 7 days")
        app.waitFor("₹7,412")
        period("Last 7 days", "This month")
        // Only checks that the figure moves off the 7-day total; on the 7th of a month the
        // condition passes at once, as this month and the last 7 days can then give the same
        // total.
        app.compose.waitUntil(15_000) { !app.has("₹7,412") || LocalDate.now().dayOfMonth == 7 }
        period("This month", "Custom dates")
        // A 60-day custom range ending today, whose total is expected to be ₹9,508.
        replace("From (YYYY-MM-DD)", LocalDate.now().minusDays(60).toString())
        replace("To (YYYY-MM-DD)", LocalDate.now().toString())
        app.waitFor("₹9,508")
        app.click("Performance")
        app.waitFor("Top products")
        assertTrue(app.has("Basmati Rice 5 kg"))
    }

    @Test
    fun invoiceAndReturnEvidence() {
        app.signIn()
        app.openModule("Insights", "Sales Dashboard")
        app.waitFor("₹2,820")
        app.click("Invoices")
        app.waitFor("RDX-MAIN-000101")
        assertTrue(app.has("RDX-MALL-000201") && app.has("Walk-in customer"))
        app.click("Returns")
        app.waitFor("RDX-RET-000011")
        assertTrue(app.has("Damaged bottle cap") && app.has("₹189"))
        // Yesterday has no returns, so the Returns tab shows its empty message.
        period("Today", "Yesterday")
        app.waitFor("No returns in this period.")
    }

    @Test
    fun aWrongCustomRangeShowsTheError() {
        app.signIn()
        app.openModule("Insights", "Sales Dashboard")
        app.waitFor("₹2,820")
        period("Today", "Custom dates")
        // A date still being typed is not sent.
        replace("From (YYYY-MM-DD)", LocalDate.now().toString().take(6))
        // take(6) keeps only the year, the dash and the first digit of the month; the form error
        // must not appear within 2 seconds, and runCatching turns the expected timeout into a
        // false result.
        assertFalse(runCatching { app.waitFor("Use the YYYY-MM-DD form for from.", timeout = 2_000) }.isSuccess)
        // Three days after today, with the to field left unchanged, gives the ordering error.
        replace("From (YYYY-MM-DD)", LocalDate.now().plusDays(3).toString())
        app.waitFor("The from date must be on or before the to date.")
    }
}
