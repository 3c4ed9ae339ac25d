/*
 * Tests Customer Reporting periods under Robolectric through the UI and through applyPeriod
 * directly. The UI tests build expected date ranges from today's date, switch presets and tabs,
 * and check which bills, returns and rewards fall inside each range. The custom-date test shows
 * that partial dates are not sent and that a start after the end shows the ERP error. The direct
 * test uses a fixed day and Plain states, so its expected dates are exact.
 */
package com.renvedex.erp.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextReplacement
import com.renvedex.erp.android.screens.applyPeriod
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class CustomerReportingTest {
    @get:Rule val app = ErpAppRule()
    /**
     * Every expected range in the UI tests is built from this date. For example, the month preset
     * runs from the first of the month to today.
     */
    private val today = LocalDate.now()

    private fun openReport(name: String) {
        app.signIn()
        app.openModule("Insights", "Customer Reporting")
        app.waitFor("Select a customer to view a live report.")
        app.type("Search by name or phone", name.take(5))
        app.click(name)
        app.waitFor("Net sales")
    }

    /** Replaces a date field's text in one edit, once the field is enabled again. */
    private fun date(label: String, value: String) {
        // The field must have a set-text action, carry the label and be enabled before it is
        // replaced.
        val field = hasSetTextAction() and hasText(label) and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(field).performTextReplacement(value)
    }

    @Test
    fun reportOfACustomerForEachPeriodWithItsTabs() {
        openReport("Meera Nair")
        // The default period runs from the first of the month to today.
        app.waitFor("${today.withDayOfMonth(1)} to $today")
        app.click("This week")
        // This week covers seven days including today, starting six days back.
        app.waitFor("${today.minusDays(6)} to $today")
        app.waitFor("Money flow")
        app.click("Bills")
        app.waitFor("RDX-MAIN-000101")
        app.waitFor("RDX-MAIN-000099")
        // The older bill falls outside the week and shows up only once the range reaches 500 days
        // back.
        assertFalse(app.has("RDX-MAIN-000080"))
        app.click("Returns")
        app.waitFor("RDX-RET-000011")
        app.waitFor("Damaged bottle cap")
        app.click("Rewards")
        app.waitFor("Festival redemption")
        assertFalse(app.has("Welcome points"))
        app.click("This year")
        app.waitFor("${today.withDayOfYear(1)} to $today")
        app.click("Custom dates")
        date("From (YYYY-MM-DD)", today.minusDays(500).toString())
        app.waitFor("${today.minusDays(500)} to $today")
        app.waitFor("Welcome points")
        app.click("Bills")
        app.waitFor("RDX-MAIN-000080")
        app.click("Overview")
        app.waitFor("Reward balance")
        app.click("Back")
        app.waitFor("Sales Dashboard")
    }

    @Test
    fun customDatesOutOfOrderShowTheErpError() {
        openReport("Meera Nair")
        app.click("Custom dates")
        // A date still being typed is not sent.
        date("From (YYYY-MM-DD)", today.toString().take(6))
        // The test waits two seconds and expects the format error not to appear. Seeing it would
        // mean the partial date had been checked and sent.
        assertFalse(runCatching { app.waitFor("Use the YYYY-MM-DD form for from.", timeout = 2_000) }.isSuccess)
        date("From (YYYY-MM-DD)", today.plusDays(3).toString())
        // A start three days after today's end date is refused.
        app.waitFor("The start date is after the end date.")
        date("From (YYYY-MM-DD)", today.minusDays(1).toString())
        app.waitFor("${today.minusDays(1)} to $today")
        assertFalse(app.has("The start date is after the end date."))
    }

    @Test
    fun presetPeriodsEndTodayAndCustomKeepsTheDates() {
        val day = LocalDate.of(2026, 3, 10)
        val period = Plain("MONTH"); val from = Plain("x"); val to = Plain("y")
        applyPeriod(day, period, from, to, "WEEK")
        // WEEK counts back six days from 10 March, giving 2026-03-04, and sets the end to the
        // given day.
        assertEquals(listOf("WEEK", "2026-03-04", "2026-03-10"), listOf(period.value, from.value, to.value))
        applyPeriod(day, period, from, to, "YEAR")
        // YEAR starts on 1 January and MONTH starts on the first of the month.
        assertEquals("2026-01-01", from.value)
        applyPeriod(day, period, from, to, "MONTH")
        assertEquals("2026-03-01", from.value)
        from.value = "2025-12-01"
        applyPeriod(day, period, from, to, "CUSTOM")
        // CUSTOM keeps the start date as edited, 2025-12-01, and the end stays on the given day.
        assertEquals(listOf("CUSTOM", "2025-12-01", "2026-03-10"), listOf(period.value, from.value, to.value))
    }
}

/** A state outside Compose's snapshots: written outside a screen, snapshot state keeps later tests from going idle. */
internal class Plain<T>(override var value: T) : MutableState<T> {
    /**
     * The component functions let Plain be destructured into a value and a setter, like a Compose
     * state.
     */
    override fun component1() = value
    override fun component2(): (T) -> Unit = { value = it }
}
