/*
 * Drives the Product Sales & Purchase screen under Robolectric through ErpAppRule: two UI tests
 * sign in, switch the period to the last seven days and run the report before checking rows,
 * totals, filters or the export. The export test answers the screen's create-document request
 * itself and routes the written bytes into an in-memory stream, so the CSV text can be checked.
 * The third test calls the screen's periodDates and reportQuery functions directly, passing plain
 * state holders that need no composition.
 */
package com.renvedex.erp.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import com.renvedex.erp.android.screens.periodDates
import com.renvedex.erp.android.screens.reportQuery
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Product Sales & Purchase: the report with its filters and totals, and its export. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class ProductTradeTest {
    /**
     * Every step in this class goes through this rule's compose tester and activity scenario.
     */
    @get:Rule val app = ErpAppRule()

    private fun top() = app.see("Product, SKU or barcode")

    /**
     * Checks that the text is shown before clicking it.
     */
    private fun tap(text: String) { app.see(text); app.click(text) }

    private fun openLastSevenDays() {
        app.signIn()
        app.openModule("Insights", "Product Sales & Purchase")
        // The period picker shows This month, and choosing Last 7 days sets the range before the
        // first Run.
        app.click("This month")
        app.click("Last 7 days")
        tap("Run")
    }

    @Test
    fun reportWithFiltersAndTotals() {
        openLastSevenDays()
        // Basmati rice, both stores, last 7 days: 4 bags sold for 2566, 20 bought for 10400.
        app.see("Basmati Rice 5 kg")
        // Quantity and amount share one text, so only a substring is matched.
        app.see("4 · ₹2,566", substring = true)
        top()
        // Narrows rows to the personal category once Run is tapped again, after which the rice row
        // must be gone.
        app.type("Category", "personal")
        tap("Run")
        app.see("Bath Soap Pack of 4")
        assertFalse(app.has("Basmati Rice 5 kg"))
        // Totals of the filtered rows: soap sold for 470, hand wash bought for 744; margin 470 - 345.
        app.see("₹470")
        assertTrue(app.has("₹744") && app.has("₹125"))
        // The report states how many purchase receipts it left out because they were not accepted.
        app.see("1 purchase receipt(s) not accepted are left out of purchases.")
        app.see("Purchased but no sales")
        // Turns on the first toggle, the purchased-but-no-sales filter, so after the next Run the
        // hand wash, bought but unsold, stays and the sold soap drops out.
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        tap("Run")
        app.see("Hand Wash 250 ml")
        assertFalse(app.has("Bath Soap Pack of 4"))
    }

    @Test
    fun exportWritesTheCsvFile() {
        openLastSevenDays()
        app.see("Basmati Rice 5 kg")
        top()
        tap("Export CSV")
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://exports/product-sales-purchases.csv")
        // Polls for up to 15 seconds until the screen has asked for a file;
        // nextStartedActivityForResult removes the request it returns, and a null result just lets
        // the next poll try again.
        app.compose.waitUntil(15_000) {
            var started = false
            app.scenario!!.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult ?: return@onActivity
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                assertEquals("product-sales-purchases.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE))
                // Registered before the result is delivered, so whatever the screen writes to the
                // returned URI lands in saved.
                shadowOf(activity.contentResolver).registerOutputStream(target, saved)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
                started = true
            }
            started
        }
        app.see("Export saved.")
        val csv = saved.toString(Charsets.UTF_8.name())
        // The header starts with the column names, and the rice row carries the report's quantity
        // 4 and amount 2566.
        assertTrue(csv.startsWith("productName,skuCode,categoryName"))
        assertTrue(csv.contains("Basmati Rice 5 kg,RICE-5KG,Grocery,Tilda,4,2566"))
    }

    /**
     * Keeps the value in a plain field, so reportQuery can take a MutableIntState outside any
     * composition.
     */
    private class PlainInt(override var intValue: Int) : MutableIntState {
        override fun component1() = intValue
        override fun component2(): (Int) -> Unit = { intValue = it }
    }

    @Test
    fun periodsAndTheReportQuery() {
        val today = LocalDate.of(2026, 3, 18)
        val period = Plain(""); val from = Plain(""); val to = Plain("")
        // LAST_7 spans the fixed day and the six days before it, seven days counting both ends,
        // and MONTH starts on the first of the same month.
        periodDates(today, period, from, to, "LAST_7")
        assertEquals(listOf("LAST_7", "2026-03-12", "2026-03-18"), listOf(period.value, from.value, to.value))
        periodDates(today, period, from, to, "MONTH")
        assertEquals("2026-03-01", from.value)
        // Custom keeps the dates typed so far.
        from.value = "2026-02-10"
        periodDates(today, period, from, to, "CUSTOM")
        assertEquals(listOf("CUSTOM", "2026-02-10", "2026-03-18"), listOf(period.value, from.value, to.value))
        val s = { v: String -> Plain(v) }
        // Arguments follow the order of the query string; the page comes from the int holder and
        // the size from text.
        val query = reportQuery(from, to, s(""), s(" soap bar "), s(""), s("Personal Care"), s(""), s("SALE_AMOUNT"), Plain(true), Plain(false), PlainInt(2), s("50"))
        // The search text is trimmed and its spaces become %20, while empty filters still appear
        // as empty parameters.
        assertEquals("?from=2026-02-10&to=2026-03-18&storeId=&q=soap%20bar&supplierId=&category=Personal%20Care&brand=&rank=SALE_AMOUNT&noSalesOnly=true&includeComparison=false&page=2&size=50", query)
    }
}
