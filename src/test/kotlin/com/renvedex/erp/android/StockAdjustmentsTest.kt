/*
 * Exercises the Stock Adjustments screen under ErpAppRule and checks what reaches ErpStub's
 * stockAdjustments rows, and also calls adjustmentBody and canApproveAdjustment directly. The
 * helpers target buttons and text fields inside or outside an open dialog, so a label used both on
 * the page and in a dialog hits the right node, and each waits up to 15 seconds for its node
 * first. The stored helper reads a row back by adjustment number after the UI has acted.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.renvedex.erp.android.screens.adjustmentBody
import com.renvedex.erp.android.screens.canApproveAdjustment
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ErpStub

/** Stock Adjustments: the register and its filters, a request, approval and rejection. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class StockAdjustmentsTest {
    @get:Rule val app = ErpAppRule()

    private fun clickInDialog(text: String) {
        // Only enabled, clickable nodes inside a dialog match, so a row button with the same label
        // behind the dialog is never clicked.
        val target = hasText(text) and hasAnyAncestor(isDialog()) and hasClickAction() and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(target).performClick()
    }

    private fun replace(label: String, value: String, dialog: Boolean = false) {
        // The dialog flag chooses between fields inside a dialog and fields outside any dialog.
        val target = hasSetTextAction() and hasText(label) and (if (dialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(target).performTextReplacement(value)
    }

    /**
     * first throws if no row carries that number, which fails the test.
     */
    private fun stored(number: String) = ErpStub.rows("stockAdjustments").first { it.optString("adjustmentNumber") == number }

    private fun open() {
        app.signIn()
        app.openModule("Operations", "Stock Adjustments")
        app.waitFor("ADJ-0044")
    }

    @Test
    fun registerWithItsFilters() {
        open()
        assertTrue(app.has("Pending approval") && app.has("Adjustment register"))
        app.click("All statuses")
        app.click("Pending")
        // The Pending filter is expected to drop ADJ-0044 while ADJ-0043 stays.
        app.compose.waitUntil(15_000) { !app.has("ADJ-0044") }
        app.see("ADJ-0043")
        replace("Search adjustment, product or batch", "Sugar")
        app.waitFor("No matching adjustments.")
        // ADJ-0044 only comes back if both the status filter and the search text are reset.
        app.click("Clear filters")
        app.waitFor("ADJ-0044")
        assertFalse(app.has("No matching adjustments."))
    }

    @Test
    fun requestAnAdjustment() {
        open()
        app.click("Request adjustment")
        replace("Search batch (product, SKU or batch code)", "Rice", dialog = true)
        clickInDialog("Basmati Rice 5 kg · B-RICE-01 · 40 available")
        clickInDialog("Select adjustment type ▾")
        app.click("Move to damaged")
        // 99 is more than the 40 the chosen batch shows as available.
        replace("Quantity", "99", dialog = true)
        replace("Reason", "Torn bags", dialog = true)
        clickInDialog("Submit request")
        // The stand-in refuses more than the batch holds; the form stays open to be corrected.
        app.waitFor("The quantity exceeds the batch's available stock.")
        replace("Quantity", "3", dialog = true)
        clickInDialog("Submit request")
        // The next number after ADJ-0044 is ADJ-0045.
        app.waitFor("ADJ-0045 submitted for approval.")
        val saved = stored("ADJ-0045")
        // Values are compared as strings, so a stored quantity of 3 matches "3" whether it is kept
        // as text or as an integer.
        assertEquals(listOf("PENDING", "DAMAGED", "3", "a7900000-0000-4000-8000-000000000001"), listOf("status", "type", "quantity", "batchId").map { saved.get(it).toString() })
        app.see("Torn bags")
    }

    // The decision dialogs are checked on the default screen: on the tall test screen an alert dialog
    // with a text field never lets Compose go idle under Robolectric.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun approveOrRejectARequest() {
        // Adds a pending request whose requester the test expects to be the signed-in user.
        ErpStub.insert("stockAdjustments", JSONObject().put("businessCode", "RDX").put("storeCode", "MAIN").put("adjustmentNumber", "ADJ-0050")
            .put("productName", "Basmati Rice 5 kg").put("type", "DAMAGED").put("status", "PENDING").put("quantity", 1).put("reason", "Wet sacks")
            .put("requestedBy", "a1000000-0000-4000-8000-000000000001"))
        app.signIn()
        app.openModule("Operations", "Stock Adjustments")
        // The user's own request can only be rejected.
        app.see("Another authorized user must approve your request.")
        // The Approve button for that row is present but disabled.
        assertTrue(app.compose.onAllNodes(hasText("Approve") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty())
        app.click("Reject")
        replace("Rejection reason", "Counted again, no damage", dialog = true)
        // The page's Reject opened the dialog; this button inside the dialog confirms it.
        clickInDialog("Reject")
        app.see("ADJ-0050 rejected")
        // Another pending request, ADJ-0043, can still be approved by this user.
        app.see("Approve")
        app.click("Approve")
        clickInDialog("Approve")
        app.see("ADJ-0043 approved")
        assertEquals("REJECTED", stored("ADJ-0050").getString("status"))
        assertEquals("Counted again, no damage", stored("ADJ-0050").getString("decisionReason"))
        assertEquals("APPROVED", stored("ADJ-0043").getString("status"))
    }

    @Test
    fun requestAndApprovalRules() {
        // A fixed today keeps the expiry checks from depending on the clock: the first corrected
        // expiry below is the day before it, and the second equals the batch's current expiry.
        val today = LocalDate.of(2026, 12, 13)
        val batch = JSONObject().put("id", "b1").put("expiresOn", "2027-01-31").put("manufacturedOn", "2026-12-01")
        val message = { type: String, quantity: String, expiry: String, treatment: String, from: JSONObject? ->
            runCatching { adjustmentBody(from, type, quantity, expiry, treatment, "Count", "r1", today) }.exceptionOrNull()?.message
        }
        // With no batch, the batch error comes first even though the type is valid.
        assertEquals("Select an exact batch.", message("DAMAGED", "1", "", "", null))
        assertEquals("Select an adjustment type.", message("", "1", "", "", batch))
        // PHYSICAL_INCREASE also needs a purchase ledger treatment.
        assertEquals("Select purchase ledger treatment.", message("PHYSICAL_INCREASE", "1", "", "", batch))
        assertEquals("Corrected expiry cannot be in the past.", message("EXPIRY_DATE_CORRECTION", "", "2026-12-12", "", batch))
        assertEquals("Corrected expiry must differ from the current expiry date.", message("EXPIRY_DATE_CORRECTION", "", "2027-01-31", "", batch))
        // A valid increase: the reason comes back trimmed and the quantity keeps its decimal.
        val body = adjustmentBody(batch, "PHYSICAL_INCREASE", "2.5", "", "DIRECT_PURCHASE", " Found stock ", "r1", today)
        assertEquals(listOf("b1", "2.5", "DIRECT_PURCHASE", "Found stock"), listOf("batchId", "quantity", "purchaseLedgerTreatment", "reason").map { body.get(it).toString() })
        val row = JSONObject().put("status", "PENDING").put("requestedBy", "u1")
        // Approval needs STOCK_ADJUSTMENT_APPROVE and a requester other than the current user; if
        // either is missing the result is false.
        assertTrue(canApproveAdjustment(row, setOf("STOCK_ADJUSTMENT_APPROVE"), "u2"))
        assertFalse(canApproveAdjustment(row, setOf("STOCK_ADJUSTMENT_APPROVE"), "u1"))
        assertFalse(canApproveAdjustment(row, setOf("STOCK_ADJUSTMENT_VIEW"), "u2"))
    }
}
