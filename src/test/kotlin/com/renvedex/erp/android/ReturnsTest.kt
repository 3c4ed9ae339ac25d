/*
 * Drives the Returns screen through ErpAppRule: each UI test signs in, opens Sales › Returns and
 * works from an invoice or return number, and the last test calls lookupCompletedReturn directly.
 * The helpers open, findInvoice and quantity are called in that order, because the quantity fields
 * only exist once an invoice has loaded.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renvedex.erp.android.screens.lookupCompletedReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Returns: return or cancel lines of a completed sale with a refund, and find a completed return. */
@RunWith(RobolectricTestRunner::class)
class ReturnsTest {
    @get:Rule val app = ErpAppRule()

    /**
     * Waits for the signed-in user's name before opening the module, so navigation starts only
     * after sign-in has finished.
     */
    private fun open() {
        app.signIn()
        app.waitFor("Asha Admin")
        app.openModule("Sales", "Returns")
    }

    private fun findInvoice(number: String) {
        app.type("Original invoice number", number)
        app.click("Find invoice")
    }

    /** Types into the index-th "Return quantity" field (one per invoice line). */
    private fun quantity(index: Int, value: String) {
        app.waitFor("Return quantity")
        // Fields are picked by position among all text fields labelled Return quantity, so index 0
        // is the first invoice line; performTextInput adds to any text already in the field.
        app.compose.onAllNodes(hasSetTextAction() and hasText("Return quantity"))[index].performTextInput(value)
    }

    @Test
    fun returnLinesOfASaleWithARefund() {
        open()
        findInvoice("RDX-MAIN-000101")
        // One of the two bottles of oil was returned before.
        app.waitFor("Purchased 2 · Returnable 1")
        quantity(0, "1")
        app.type("Reason", "Rice bag torn")
        app.click("CARD")
        app.click("Preview refund")
        app.waitFor("Confirm refund")
        assertTrue(app.has("649"))
        app.click("Confirm")
        app.waitFor("Return completed")
        app.waitFor("RDX-RET-000012")
        // The returned rice is no longer returnable.
        app.click("Find invoice")
        app.waitFor("Purchased 1 · Returnable 0")
    }

    @Test
    fun findACompletedReturn() {
        open()
        app.type("Return number", "RDX-RET-000010")
        app.click("Find return")
        app.waitFor("Return details")
        assertTrue(app.has("Size exchange not available") && app.has("CREDIT_NOTE") && app.has("RDX-MALL-000195"))
    }

    @Test
    fun previewRulesAndErrors() {
        open()
        findInvoice("RDX-MAIN-999999")
        app.waitFor("No invoice RDX-MAIN-999999 was found.", substring = true)
        // Empties the invoice field so the next number is not typed after the one that was not
        // found.
        app.compose.onNode(hasSetTextAction() and hasText("Original invoice number")).performTextClearance()
        findInvoice("RDX-MAIN-000102")
        app.waitFor("Purchased 2 · Returnable 2")
        app.type("Reason", "Box damaged")
        // A zero quantity counts as nothing chosen, so there is nothing to preview.
        quantity(0, "0")
        app.node("Preview refund").assertIsNotEnabled()
        // performTextInput adds to the 0 typed above, so the field reads 05, which is still more
        // than the 2 returnable.
        quantity(0, "5")
        app.click("Preview refund")
        app.waitFor("Only 2 of Green Tea 100 Bags can be returned.", substring = true)
    }

    @Test
    fun returnLookupNeedsANumber() {
        // A number made only of whitespace must fail with this message; the fetch lambda just
        // returns null.
        assertEquals("Enter a return number.", assertThrows(IllegalArgumentException::class.java) { runBlocking { lookupCompletedReturn(" ") { null } } }.message)
    }
}
