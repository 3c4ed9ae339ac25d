/*
 * Tests the Purchase & Payment Ledger screen against rows kept in ErpStub: the month's list with
 * totals and source and month filters, syncing posted goods receipts, entering a manual GRN, and
 * recording a direct purchase from stock adjustments. Each test opens the ledger and waits for a
 * current-month entry, then acts through the screen. Many tests then read stored rows by GRN
 * number to check the source type and amounts that were saved. Fields can be disabled while a page
 * loads, so typeInto waits until the target is enabled before clearing or typing.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import java.time.YearMonth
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
@Config(qualifiers = "w420dp-h1800dp")
class PurchaseLedgerTest {
    @get:Rule val app = ErpAppRule()

    /**
     * Waits for KAF/2291, a current-month entry, so the first page has loaded before a test acts.
     */
    private fun openLedger() {
        app.signIn()
        app.openModule("Operations", "Purchase & Payment Ledger")
        app.waitFor("KAF/2291")
    }

    /** The filters are locked while a page loads, so typing waits until the field is enabled. */
    private fun typeInto(label: String, value: String, clear: Boolean = false) {
        val field = hasSetTextAction() and hasText(label) and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, and clearing first makes the typed value replace what
        // the field holds.
        if (clear) app.compose.onNode(field).performTextClearance()
        app.type(label, value)
    }

    /**
     * Throws if no stored entry has that GRN number.
     */
    private fun entry(grn: String) = ErpStub.rows("purchaseLedger").first { it.optString("grnNumber") == grn }

    @Test
    fun ledgerListsTheMonthWithTotalsAndFilters() {
        openLedger()
        assertTrue(app.has("SO-118"))
        assertFalse("last month's entry stays out", app.has("CSC/871"))
        // Three totals are shown for the month, where 24,000 + 5,400 = 29,400.
        assertTrue(app.has("29,400", substring = true) && app.has("24,000", substring = true) && app.has("5,400", substring = true))
        app.click("All sources")
        app.click("Manual")
        // The Manual filter keeps only manual rows, so the non-manual KAF/2291 must disappear.
        app.compose.waitUntil(10_000) { !app.has("KAF/2291") }
        assertTrue(app.has("SO-118") && app.has("PARTIAL"))
        app.click("Manual")
        app.click("All sources")
        // The month comes from the real clock, one month back, and shows CSC/871 once it loads.
        typeInto("Month (YYYY-MM)", YearMonth.now().minusMonths(1).toString(), clear = true)
        app.waitFor("CSC/871")
        // The earlier month lists a PENDING entry and not this month's SO-118.
        app.compose.waitUntil(10_000) { app.has("PENDING") && !app.has("SO-118") }
    }

    @Test
    fun syncBringsPostedGoodsReceiptsIn() {
        openLedger()
        app.click("Sync GRNs")
        // Exactly one receipt is synced.
        app.waitFor("1 goods receipts synced to the ledger.")
        app.waitFor("CSC/902")
        assertFalse("a draft receipt is not synced", app.has("KAF/2310"))
        // Synced rows are stored with source type GRN.
        assertEquals("GRN", entry("GRN-0102").getString("sourceType"))
    }

    @Test
    fun manualGrnEntryIsCheckedAndSaved() {
        openLedger()
        app.click("Manual GRN")
        app.waitFor("Add manual GRN")
        // Save checks fields in turn: the GRN number first, then the gross amount, then a paid
        // amount from 0 to the gross.
        app.click("Save purchase")
        app.waitFor("Enter the GRN number.")
        app.type("GRN number", "MGRN-0010")
        app.type("Supplier invoice", "VD-55")
        app.type("Taxable amount", "1000")
        app.click("Save purchase")
        app.waitFor("Enter gross amount.")
        app.type("Gross amount", "1050")
        typeInto("GST amount", "50", clear = true)
        // 2000 is more than the 1050 gross, so the save is refused.
        typeInto("Paid amount", "2000", clear = true)
        app.click("Save purchase")
        app.waitFor("The paid amount must be between 0 and the gross amount.")
        typeInto("Paid amount", "0", clear = true)
        app.click("Save purchase")
        app.waitFor("VD-55")
        // A successful save closes the dialog and lists the supplier invoice.
        assertFalse(app.has("Add manual GRN"))
        val saved = entry("MGRN-0010")
        assertEquals("MANUAL", saved.getString("sourceType"))
        assertEquals(1050, saved.getInt("grossAmount"))
        // Nothing was paid, so no payment date is stored.
        assertTrue(saved.isNull("paymentDate"))
    }

    @Test
    fun directPurchaseFromStockAdjustments() {
        openLedger()
        app.click("Direct purchase")
        app.waitFor("ADJ-0041 · Basmati Rice 5 kg")
        assertFalse("only approved increases marked as a new purchase are offered", app.has("ADJ-0043", substring = true) || app.has("ADJ-0044", substring = true))
        app.click("Save purchase")
        // Saving with no adjustment selected is refused.
        app.waitFor("Select at least one stock adjustment.")
        // The first toggle selects ADJ-0041.
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.type("Gross amount", "2400")
        app.click("Save purchase")
        app.waitFor("ADJ-0041")
        assertFalse(app.has("Add direct purchase"))
        // The entry is stored under the adjustment number with source DIRECT.
        assertEquals("DIRECT", entry("ADJ-0041").getString("sourceType"))
        app.click("Direct purchase")
        app.waitFor("ADJ-0042 · Groundnut Oil 1 L")
        // ADJ-0042 is still offered while the bought ADJ-0041 is not.
        assertFalse("an adjustment is bought once", app.has("ADJ-0041 · Basmati Rice 5 kg"))
    }
}
