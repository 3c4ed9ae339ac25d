/*
 * Drives the Stock Transfers screen under ErpAppRule and checks ErpStub's stockTransfers and
 * stockBatches rows and a CheckoutJournal of draft submissions, and also calls
 * multiTransferDraftBody and transferActions directly. A transfer starts as a DRAFT at its source
 * store, is dispatched or rejected there, and once DISPATCHED is received at the destination;
 * stock leaves the source on dispatch and arrives on receive. The journal holds a submission until
 * it is answered, and an entry left in it blocks new drafts until it is marked reviewed.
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
import androidx.test.core.app.ApplicationProvider
import com.renvedex.erp.android.screens.CheckoutJournal
import com.renvedex.erp.android.screens.TransferSelection
import com.renvedex.erp.android.screens.multiTransferDraftBody
import com.renvedex.erp.android.screens.transferActions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ErpStub

/** Stock Transfers: the queue, a draft of several batches, dispatch, receive and reject. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class StockTransfersTest {
    @get:Rule val app = ErpAppRule()

    /**
     * Id of the source store, used in the journal key and as the default store for batch lookups.
     */
    private val main = "51000000-0000-4000-8000-000000000001"
    /**
     * A getter, so each use builds a new CheckoutJournal on this key and sees what the screen has
     * stored under it.
     */
    private val journal get() = CheckoutJournal(ApplicationProvider.getApplicationContext(), "stock-transfer|https://backoffice.example|$main|a1000000-0000-4000-8000-000000000001")

    private fun clickInDialog(text: String) {
        val target = hasText(text) and hasAnyAncestor(isDialog()) and hasClickAction() and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(target).performClick()
    }

    private fun replace(label: String, value: String) {
        // Unlike the dialog helper, this matches any field with the label, inside a dialog or not.
        val target = hasSetTextAction() and hasText(label)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(target).performTextReplacement(value)
    }

    private fun stored(number: String) = ErpStub.rows("stockTransfers").first { it.optString("transferNumber") == number }
    /**
     * Matches on both the batch code and the store, defaulting to the main store.
     */
    private fun batch(code: String, store: String = main) = ErpStub.rows("stockBatches").first { it.optString("internalBatchCode") == code && it.optString("storeId") == store }

    private fun open() {
        app.signIn()
        app.openModule("Operations", "Stock Transfers")
        app.see("ST-MAIN-0002")
    }

    @Test
    fun theTransferQueue() {
        open()
        assertTrue(app.has("Transfer queue") && app.has("Main Street Store → City Mall Store"))
        app.see("ST-MALL-0001")
        assertTrue(app.has("City Mall Store → Main Street Store") && app.has("DISPATCHED"))
    }

    @Test
    fun createADraftOfSeveralBatches() {
        open()
        app.click("Select destination store ▾")
        app.click("City Mall Store")
        replace("Add batch (product, SKU or batch code)", "rice")
        app.click("Basmati Rice 5 kg · B-RICE-01 · 40 available")
        replace("Add batch (product, SKU or batch code)", "B-TEE")
        app.click("Cotton T-Shirt · B-TEE-M-01 · 25 available")
        // Only the rice line gets a quantity; the T-shirt line keeps its default, stored as 1
        // below.
        replace("Quantity of B-RICE-01", "4")
        replace("Notes (optional)", "Mall restock")
        app.click("Create draft")
        app.waitFor("ST-MAIN-0003 draft created. Stock moves only after dispatch.")
        val draft = stored("ST-MAIN-0003")
        assertEquals(listOf("DRAFT", "MALL", "Mall restock"), listOf("status", "destinationCode", "notes").map { draft.getString(it) })
        // Line order follows the order in which the batches were added.
        assertEquals(listOf("4", "1"), (0 until 2).map { draft.getJSONArray("lines").getJSONObject(it).get("quantity").toString() })
        // Sent and answered: nothing is left in the journal.
        assertEquals("", journal.read())
    }

    // On the default screen: on the tall test screen an alert dialog with a text field never lets
    // Compose go idle under Robolectric.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun dispatchRejectAndReceive() {
        open()
        app.see("Dispatch")
        // Dispatches ST-MAIN-0002 from the main store.
        app.click("Dispatch")
        clickInDialog("Confirm dispatch")
        app.see("Transfer dispatched from source stock.")
        assertEquals("DISPATCHED", stored("ST-MAIN-0002").getString("status"))
        // The T-shirt batch shows 25 available in the draft test, so this dispatch takes 2 from
        // it.
        assertEquals(23, batch("B-TEE-M-01").getInt("availableQuantity"))
        app.see("Reject")
        app.click("Reject")
        // Confirm reject stays disabled until a rejection reason is typed.
        assertTrue(app.compose.onAllNodes(hasText("Confirm reject") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty())
        replace("Rejection reason", "Mall is overstocked")
        clickInDialog("Confirm reject")
        app.see("Draft rejected. No stock moved.")
        // The rejection applies to the draft ST-MAIN-0001 and keeps its reason.
        assertEquals("Mall is overstocked", stored("ST-MAIN-0001").getString("rejectionReason"))
        app.see("Receive")
        app.click("Receive")
        // Receives ST-MALL-0001, sent from City Mall to the main store.
        clickInDialog("Confirm receive")
        app.see("Transfer received into destination stock.")
        assertEquals("RECEIVED", stored("ST-MALL-0001").getString("status"))
        assertEquals(3, batch("B-TEE-L-01").getInt("availableQuantity"))
    }

    @Test
    fun anUnconfirmedDraftBlocksNewDraftsUntilReviewed() {
        // The entry is saved before the screen opens, so it is found when the screen loads.
        journal.save(JSONObject().put("destination", "City Mall Store").put("submittedAt", "2026-12-13T05:00:00Z").toString())
        open()
        app.waitFor("Unconfirmed draft submission")
        // While the entry is unreviewed, Create draft is disabled.
        assertTrue(app.compose.onAllNodes(hasText("Create draft") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty())
        app.click("Mark reviewed")
        // The first click asks and the dialog button confirms; the entry is then removed from the
        // journal.
        clickInDialog("Mark reviewed")
        app.compose.waitUntil(15_000) { !app.has("Unconfirmed draft submission") }
        assertEquals("", journal.read())
    }

    @Test
    fun draftAndActionRules() {
        val rice = JSONObject().put("id", "b1").put("productName", "Rice").put("available", "10")
        val tee = JSONObject().put("id", "b2").put("productName", "Tee").put("available", "2")
        // Returns the validation message, or null when the body is built.
        val error = { lines: List<TransferSelection>, destination: String ->
            runCatching { multiTransferDraftBody(destination, "main", lines, "") }.exceptionOrNull()?.message
        }
        // Checks run in this order: an empty list, then a batch used twice, then per-line checks
        // that name the line number and product.
        assertEquals("Add at least one product batch to the transfer.", error(emptyList(), "mall"))
        assertEquals("Each source batch can appear only once.", error(listOf(TransferSelection(rice, "1"), TransferSelection(rice, "2")), "mall"))
        // The destination is the same as the source store main.
        assertEquals("Line 1 (Rice): Select a different destination store.", error(listOf(TransferSelection(rice, "1")), "main"))
        assertEquals("Line 2 (Tee): Quantity exceeds the source batch's available stock. Refresh batch options.", error(listOf(TransferSelection(rice, "1"), TransferSelection(tee, "3")), "mall"))
        // 0.00001 has five decimal places, one more than allowed.
        assertEquals("Line 1 (Rice): Enter a positive quantity with up to 4 decimal places.", error(listOf(TransferSelection(rice, "0.00001")), "mall"))
        val body = multiTransferDraftBody("mall", "main", listOf(TransferSelection(rice, "2.5"), TransferSelection(tee, "2")), " ")
        assertEquals(listOf("b1", "b2"), (0 until 2).map { body.getJSONArray("lines").getJSONObject(it).getString("sourceBatchId") })
        // Blank notes, here a single space, end up null or absent.
        assertTrue(body.isNull("notes") || !body.has("notes"))
        val all = setOf("STOCK_TRANSFER_DISPATCH", "STOCK_TRANSFER_REJECT", "STOCK_TRANSFER_RECEIVE")
        val row = { status: String -> JSONObject().put("status", status).put("sourceCode", "MAIN").put("destinationCode", "MALL") }
        // For a draft, dispatch and reject are offered at the source store MAIN, and the
        // destination gets nothing.
        assertEquals(listOf("dispatch", "reject"), transferActions(row("DRAFT"), "MAIN", all))
        assertEquals(emptyList<String>(), transferActions(row("DRAFT"), "MALL", all))
        // A dispatched transfer can be received at its destination, but only with
        // STOCK_TRANSFER_RECEIVE.
        assertEquals(listOf("receive"), transferActions(row("DISPATCHED"), "MALL", all))
        assertEquals(emptyList<String>(), transferActions(row("DISPATCHED"), "MALL", setOf("STOCK_TRANSFER_DISPATCH")))
    }
}
