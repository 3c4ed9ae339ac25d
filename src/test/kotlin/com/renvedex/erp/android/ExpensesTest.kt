/*
 * Drives the Operating Expenses screen through ErpAppRule the way a user would, then checks both
 * what the screen shows and the expense records ErpStub holds afterwards. Each test signs in and
 * opens the module through openExpenses. typeInto, only and clickInDialog wrap waits around typing
 * and clicking, because the list reloads and locks its filters after each change, and a dialog's
 * button shares its text with a row button behind it.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ErpStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2600dp")
class ExpensesTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule and app.
     */
    @get:Rule val app = ErpAppRule()

    private fun openExpenses() {
        app.signIn()
        app.openModule("Operations", "Operating Expenses")
        // Waiting for a known row means the first page has loaded before any filter is touched.
        app.waitFor("Festival banners")
    }

    /** The filters are locked while a page loads, so typing waits until the field is enabled. */
    private fun typeInto(label: String, value: String, clear: Boolean = false) {
        // Matching on enabled as well as the label keeps the test from typing into a field still
        // locked by a load.
        val field = hasSetTextAction() and hasText(label) and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // Clearing first makes the value replace the old text; an empty value with clear set only
        // empties the field.
        if (clear) app.compose.onNode(field).performTextClearance()
        if (value.isNotEmpty()) app.type(label, value)
    }

    /** Narrows the list to one expense by its search text, until the row gone has left. */
    private fun only(text: String, gone: String = "Shop rent") {
        typeInto("Search code, payee or reference", text)
        // The wanted row was already visible before filtering, so waiting for another row to leave
        // is what shows the filter applied.
        app.compose.waitUntil(10_000) { !app.has(gone) }
        app.waitFor(text)
    }

    /** The dialog's button, not the row's button of the same name behind it. */
    private fun clickInDialog(text: String) {
        val target = hasText(text) and hasClickAction() and isEnabled()
        // More than one match means the dialog is open over a row holding a button of the same
        // text; the last match is taken as the dialog's.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().size > 1 }
        app.compose.onAllNodes(target).onLast().performClick()
    }

    /**
     * first throws when no stored expense has this description, which fails the test.
     */
    private fun stored(description: String) = ErpStub.rows("expenses").first { it.optString("description") == description }

    @Test
    fun listFiltersByStatusSearchAndDatesWithTotals() {
        openExpenses()
        // substring lets the total match inside a longer label.
        app.waitFor("51,200", substring = true)
        assertTrue(app.has("Delivery van fuel") && app.has("Festival banners"))
        assertFalse("other stores and earlier months stay out", app.has("Mall kiosk rent") || app.has("Water charges"))
        app.click("All statuses")
        app.click("Posted")
        // Choosing Posted reloads the list; a draft row leaving shows the status filter took
        // effect.
        app.compose.waitUntil(10_000) { !app.has("Delivery van fuel") }
        assertTrue(app.has("Electricity bill") && !app.has("Festival banners"))
        only("NEFT", gone = "Electricity bill")
        assertTrue(app.has("Shop rent"))
        typeInto("Search code, payee or reference", "", clear = true)
        // Moving From back to the first day of the previous month brings earlier rows in, and the
        // total grows to include them.
        typeInto("From", LocalDate.now().withDayOfMonth(1).minusMonths(1).toString(), clear = true)
        app.waitFor("Water charges")
        app.waitFor("52,100", substring = true)
    }

    @Test
    fun createAndEditADraft() {
        openExpenses()
        app.click("New expense")
        app.waitFor("Add expense")
        app.click("Save draft")
        // Saving with no description shows this message instead of closing the form.
        app.waitFor("Enter a description.")
        app.type("Description", "Printer paper")
        app.type("Expense amount", "450")
        app.click("Save draft")
        only("Printer paper")
        assertEquals("DRAFT", stored("Printer paper").getString("status"))
        app.click("Edit")
        app.waitFor("Edit expense")
        typeInto("Expense amount", "475", clear = true)
        app.click("Save changes")
        app.compose.waitUntil(10_000) { !app.has("Edit expense") }
        app.waitFor("475", substring = true)
        // Checking the stored amount as well as the screen shows the edit reached ErpStub.
        assertEquals(475, stored("Printer paper").getInt("amount"))
    }

    @Test
    fun postADraft() {
        openExpenses()
        only("Delivery van fuel")
        app.click("Post")
        // Both conditions are needed: the new status must appear and the old one must leave the
        // single filtered row.
        app.compose.waitUntil(10_000) { app.has("POSTED") && !app.has("DRAFT") }
        assertEquals("POSTED", stored("Delivery van fuel").getString("status"))
    }

    @Test
    fun reverseAPostedExpenseWithAReason() {
        openExpenses()
        only("Electricity bill")
        app.click("Reverse")
        app.waitFor("Reverse expense")
        // The first confirm has an empty reason and is refused, so a reversal needs a reason
        // before it goes through.
        clickInDialog("Reverse")
        app.waitFor("Enter a reversal reason.")
        app.type("Reversal reason", "Wrong meter reading")
        clickInDialog("Reverse")
        app.compose.waitUntil(10_000) { app.has("REVERSED") && !app.has("Reverse expense") }
        assertEquals("Wrong meter reading", stored("Electricity bill").getString("reversalReason"))
    }

    @Test
    fun eachStatusOffersItsOwnActions() {
        openExpenses()
        only("Shop rent", gone = "Electricity bill")
        // A posted expense offers only Reverse among the three actions.
        assertTrue(app.has("Reverse") && !app.has("Edit") && !app.has("Post"))
        typeInto("Search code, payee or reference", "Festival", clear = true)
        app.waitFor("Festival banners")
        assertFalse("a reversed expense offers nothing", app.has("Reverse") || app.has("Edit") || app.has("Post"))
    }
}
