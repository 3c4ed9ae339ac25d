/*
 * Drives the Stock Audits screen under ErpAppRule through starting, counting, submitting,
 * recounting and approving audits, and calls stockAuditActions, auditBookHidden and
 * StockAuditService directly. The dialog helpers only match nodes inside an open dialog and wait
 * up to 15 seconds for them, so a dialog button never collides with a page button of the same
 * label. The tests follow audits from counting to SUBMITTED, through RECOUNT, to APPROVED, and the
 * book quantity and offered actions change with that status.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.android.screens.CheckoutJournal
import com.renvedex.erp.android.screens.StockAuditService
import com.renvedex.erp.android.screens.auditBookHidden
import com.renvedex.erp.android.screens.stockAuditActions
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Stock Audits: sessions, start, detail and lines, count, submit, recount and approve. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class StockAuditsTest {
    @get:Rule val app = ErpAppRule()

    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    private fun clickInDialog(text: String) {
        // Waiting for isEnabled lets a button that starts disabled be clicked once it turns on.
        val target = inDialog(text) and hasClickAction() and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(target).performClick()
    }

    private fun typeInDialog(label: String, value: String) {
        val target = hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(target).performTextReplacement(value)
    }

    private fun open(audit: String) {
        app.signIn()
        app.openModule("Operations", "Stock Audits")
        app.click(audit)
    }

    @Test
    fun listSessionsAndStartAnAudit() {
        app.signIn()
        app.openModule("Operations", "Stock Audits")
        app.waitFor("SA-MAIN-0001")
        assertTrue(app.has("SA-MAIN-0002") && app.has("Audit sessions"))
        app.click("Start audit")
        // The scope button shows the current scope, All active inventory, and clicking it offers
        // One category.
        app.click("All active inventory")
        app.click("One category")
        app.click("Select category ▾")
        app.click("Personal Care · PERSONAL_CARE")
        typeInDialog("Reason / purpose", "Quarterly count")
        clickInDialog("Create")
        // The new audit opens with the two personal care batches to count.
        app.waitFor("SA-MAIN-0003")
        // Book quantity already shows for this new audit, unlike for the blind SA-MAIN-0001 below.
        assertTrue(app.has("Category: Personal Care") && app.has("0 of 2 batches counted"))
        app.see("Hand Wash 250 ml")
        assertTrue(app.has("Book quantity"))
    }

    @Test
    fun detailLinesCountAndSubmit() {
        open("SA-MAIN-0001")
        app.waitFor("1 of 2 batches counted")
        assertTrue(app.has("Blind count · book quantity is hidden until submission."))
        // While the count is blind and not submitted, the book quantity is left off the screen.
        assertFalse(app.has("Book quantity"))
        app.click("All lines")
        // The filter menu opened from All lines offers no Variance only while the count is blind.
        assertFalse(app.has("Variance only"))
        app.click("Uncounted")
        app.waitFor("Hand Wash 250 ml")
        app.compose.waitUntil(15_000) { !app.has("Bath Soap Pack of 4") }
        app.click("Count batch")
        // -1 is refused, and the dialog stays open for a corrected value.
        typeInDialog("Physical quantity", "-1")
        clickInDialog("Save")
        app.waitFor("Enter a non-negative physical quantity with at most 4 decimal places.")
        typeInDialog("Physical quantity", "15.5")
        clickInDialog("Save")
        app.waitFor("2 of 2 batches counted")
        // With both batches counted, the Uncounted filter, still chosen, now matches nothing.
        app.waitFor("No matching audit lines.")
        app.click("Submit count")
        clickInDialog("Submit count")
        // Submitted: the book quantity and the variance of the blind count show.
        app.waitFor("SUBMITTED")
        // Uncounted is the label of the current filter; clicking it opens the menu, where Variance
        // only is now offered.
        app.click("Uncounted")
        app.click("Variance only")
        app.see("Hand Wash 250 ml")
        assertTrue(app.has("-2.5") && app.has("15.5"))
    }

    @Test
    fun recountThenApprove() {
        open("SA-MAIN-0002")
        app.waitFor("Approve & post")
        app.click("Recount")
        clickInDialog("Cancel")
        app.click("Recount")
        typeInDialog("Recount reason", "Rice count looks low")
        clickInDialog("Request recount")
        app.waitFor("RECOUNT")
        app.click("Submit count")
        clickInDialog("Submit count")
        app.waitFor("SUBMITTED")
        app.click("Approve & post")
        // Turns on the toggle in the approval dialog; clickInDialog then waits until Approve audit
        // is enabled.
        app.compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        clickInDialog("Approve audit")
        app.waitFor("APPROVED")
        assertTrue(app.has("Approved"))
        assertFalse(app.has("Approve & post"))
    }

    @Test
    fun startNeedsAReasonAndActionsFollowTheState() {
        app.signIn()
        app.openModule("Operations", "Stock Audits")
        app.click("Start audit")
        clickInDialog("Create")
        app.waitFor("Enter a reason / purpose (maximum 500 characters).")
        val all = setOf("STOCK_AUDIT_CREATE", "STOCK_AUDIT_APPROVE")
        val audit = { status: String, blind: Boolean -> JSONObject().put("status", status).put("blindCount", blind) }
        // RECOUNT only allows submit; SUBMITTED allows recount and approve, but only with
        // STOCK_AUDIT_APPROVE; APPROVED allows nothing.
        assertEquals(listOf("submit"), stockAuditActions(audit("RECOUNT", false), all))
        assertEquals(listOf("recount", "approve"), stockAuditActions(audit("SUBMITTED", false), all))
        assertEquals(emptyList<String>(), stockAuditActions(audit("SUBMITTED", false), setOf("STOCK_AUDIT_CREATE")))
        assertEquals(emptyList<String>(), stockAuditActions(audit("APPROVED", false), all))
        // The book is hidden for a blind audit while counting, and shown once it is submitted or
        // when the count is not blind.
        assertTrue(auditBookHidden(audit("COUNTING", true)))
        assertFalse(auditBookHidden(audit("SUBMITTED", true)) || auditBookHidden(audit("COUNTING", false)))
    }

    @Test
    fun anUnconfirmedStartStaysInTheJournal() = runBlocking {
        // A journal under its own key, read after each start to see what was kept.
        val journal = CheckoutJournal(ApplicationProvider.getApplicationContext(), "stock-audit-start|test")
        val service = StockAuditService(journal)
        // Builds the call handed to the service: it throws the given failure, or returns an audit
        // with id a1 when there is none.
        val start = { failure: Exception? -> suspend { failure?.let { throw it }; JSONObject().put("id", "a1") } }
        assertEquals("a1", service.start("ALL_ACTIVE_BATCHES", null, emptyList(), false, "Count", "stock-audit:1", start(null)).getString("id"))
        // A confirmed start leaves the journal empty.
        assertEquals("", journal.read())
        // runCatching swallows the thrown failure; after a 409 refusal the journal is empty again.
        runCatching { service.start("ALL_ACTIVE_BATCHES", null, emptyList(), false, "Count", "stock-audit:2", start(ErpFailure(409, "CONFLICT", "Refused"))) }
        assertEquals("", journal.read())
        // After a 502 the entry stays, found by its key stock-audit:3.
        runCatching { service.start("ALL_ACTIVE_BATCHES", null, emptyList(), false, "Count", "stock-audit:3", start(ErpFailure(502, "BAD_GATEWAY", "No answer"))) }
        assertTrue(journal.read().contains("stock-audit:3"))
    }
}
